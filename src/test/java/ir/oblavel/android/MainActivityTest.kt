/*
 * Robolectric tests for MainActivity's billing channel, each sending calls through callDart and
 * asserting the reply text. The replies cover a billing side that reports itself unavailable and
 * NOT_SUPPORTED once arguments pass their checks, Settings intents started in a new task, emulator
 * detection from Build values, and the FLAG_SECURE toggle. The activity is built by the first
 * call, after any ShadowBuild changes made earlier in the same test.
 */
package ir.oblavel.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java)
  /**
   * lazy defers setup() to first use, so each test gets one activity, created after its own shadow
   * setup.
   */
  private val activity by lazy { controller.setup().get() }

  private fun call(method: String, vararg arguments: Pair<String, Any?>) = callDart(activity, method, mapOf(*arguments))

  /**
   * Throws NullPointerException when nothing was started, because nextStartedActivity is null and
   * the declared return type is non-null.
   */
  private fun started(): Intent = shadowOf(activity).nextStartedActivity

  @Test
  fun startOpensTheLauncherActivityWithItsChannel() {
    val launch = activity.packageManager.getLaunchIntentForPackage("ir.oblavel.android")!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertEquals("success false", call("isAvailable"))
  }

  @Test
  fun queryPurchasesAnswersAnEmptyList() = assertEquals("success []", call("queryPurchases"))

  @Test
  fun getGatewayIsZarinpal() = assertEquals("success zarinpal", call("getGateway"))

  @Test
  fun openStoreReviewIsFalse() = assertEquals("success false", call("openStoreReview"))

  @Test
  fun unknownMethodIsNotImplemented() = assertEquals("not implemented", call("refund"))

  @Test
  fun launchPurchaseNeedsASkuThenIsNotSupported() {
    // An absent sku and an empty sku both fail the check, and only a non-empty one reaches
    // NOT_SUPPORTED.
    assertTrue(call("launchPurchase").startsWith("error MISSING_SKU"))
    assertTrue(call("launchPurchase", "sku" to "").startsWith("error MISSING_SKU"))
    assertTrue(call("launchPurchase", "sku" to "gold").startsWith("error NOT_SUPPORTED"))
  }

  @Test
  fun consumePurchaseNeedsATokenThenIsNotSupported() {
    // The key is purchase_token, and absent or empty values are rejected alike.
    assertTrue(call("consumePurchase").startsWith("error MISSING_TOKEN"))
    assertTrue(call("consumePurchase", "purchase_token" to "").startsWith("error MISSING_TOKEN"))
    assertTrue(call("consumePurchase", "purchase_token" to "t1").startsWith("error NOT_SUPPORTED"))
  }

  @Test
  fun configureBillingAnswersAvailabilityOrTheReconfiguredState() {
    // Absent, empty and set keys all give false.
    assertEquals("success false", call("configureBilling"))
    assertEquals("success false", call("configureBilling", "public_key" to ""))
    assertEquals("success false", call("configureBilling", "public_key" to "MIIB"))
  }

  @Test
  fun openNetworkSettingsStartsWirelessSettingsInANewTask() {
    assertEquals("success true", call("openNetworkSettings"))
    val intent = started()
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, intent.action)
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun openNetworkSettingsFallsBackToGeneralSettings() {
    // With checkActivities(true), startActivity fails for intents that no activity resolves, so
    // the unregistered wireless-settings intent fails and only ACTION_SETTINGS, registered next,
    // can start.
    shadowOf(activity.application).checkActivities(true)
    val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Settings" } }
    shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS), settings)
    assertEquals("success true", call("openNetworkSettings"))
    assertEquals(Settings.ACTION_SETTINGS, started().action)
  }

  @Test
  fun openAppSettingsStartsThisAppsDetailsInANewTask() {
    assertEquals("success true", call("openAppSettings"))
    val intent = started()
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
    assertEquals("package:ir.oblavel.android", intent.dataString)
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  // Only signals that decide before the machine's own files are read.
  @Test
  fun isEmulatorFromABuildField() {
    ShadowBuild.setFingerprint("generic/sdk/generic:15")
    assertEquals("success true", call("isEmulator"))
  }

  @Test
  fun isEmulatorFromANameToken() {
    ShadowBuild.setModel("Nox_Player")
    assertEquals("success true", call("isEmulator"))
  }

  @Test
  fun isEmulatorFromAPrimaryX86Abi() {
    // x86_64 is listed first and arm64-v8a second, so the list still holds an ARM ABI when the
    // call answers true.
    ShadowBuild.setSupportedAbis(arrayOf("x86_64", "arm64-v8a"))
    assertEquals("success true", call("isEmulator"))
  }

  @Test
  fun setSecureSetsAndClearsTheFlag() {
    assertEquals("success true", call("setSecure", "secure" to true))
    assertTrue(isSecure(activity))
    // With no secure argument the call clears the flag, so a missing value acts as false.
    assertEquals("success true", call("setSecure"))
    assertFalse(isSecure(activity))
  }

  @Test
  fun aRequestedSecureFlagComesBackOnStartAndOnFocus() {
    call("setSecure", "secure" to true)
    // Clearing the flag directly checks that the activity reapplies it from the requested state.
    activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    controller.pause().stop().restart()
    assertTrue(isSecure(activity))
    activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    // windowFocusChanged(true) delivers onWindowFocusChanged, the second path that must restore
    // the flag.
    controller.windowFocusChanged(true)
    assertTrue(isSecure(activity))
  }
}
