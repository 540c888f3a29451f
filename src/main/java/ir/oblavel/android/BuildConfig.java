package ir.oblavel.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.oblavel.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zarinpal";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "0.1.48";
  public static final String BILLING_PUBLIC_KEY = "";
}
