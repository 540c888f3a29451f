// Stand-in for Flutter's Android embedding: hands out the messenger that channels register on.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * This stub takes no arguments, whereas Flutter's DartExecutor needs FlutterJNI and an
 * AssetManager.
 */
public class DartExecutor {
  private final BinaryMessenger binaryMessenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return binaryMessenger;
  }
}
