/*
 * Hosts the Flutter UI and answers one method channel whose calls cover billing, the gateway name,
 * opening system settings screens, emulator detection, screenshot blocking and store review.
 * Billing calls go to one BillingHelper, created when the engine is configured and kept in a field
 * so onActivityResult and onDestroy can reach it. With the helper shown, availability and
 * reconfiguration report false, purchase and consume answer an error, and the purchase query
 * returns an empty list. setSecure stores the requested state, and the lifecycle callbacks
 * re-apply the secure window flag from that field. Emulator detection runs a chain of checks that
 * stops at the first match.
 */
package ir.oblavel.android

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import ir.oblavel.android.billing.BillingHelper
import java.io.File

class MainActivity : FlutterActivity() {
  /**
   * Nullable because it is only set in configureFlutterEngine; onActivityResult and onDestroy use
   * safe calls, so they do nothing before that.
   */
  private var billing: BillingHelper? = null
  /**
   * Holds the last value Flutter asked for; only true makes onStart and onWindowFocusChanged
   * re-apply the flag, while a false request is applied once and never re-asserted.
   */
  private var secureRequested = false
  private val billingChannelName = "ir.oblavel.billing"

  private fun setSecure(secure: Boolean) {
    secureRequested = secure
    // The field is written before the change is posted, so lifecycle callbacks see the request
    // even if the posted change has not run yet.
    runOnUiThread { applySecure(secure) }
  }

  private fun applySecure(on: Boolean) {
    if (on) {
      // Passing FLAG_SECURE as both value and mask sets that bit and leaves the other window flags
      // untouched.
      window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
  }

  // re-apply FLAG_SECURE when the activity becomes visible again
  override fun onStart() {
    super.onStart()
    if (secureRequested) applySecure(true)
  }

  // re-assert FLAG_SECURE whenever the window regains focus
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus && secureRequested) applySecure(true)
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    // Billing is a no-op wrapper: ZarinPal uses a web redirect, not in-app billing,
    // so launchPurchase/consume short-circuit with an error while
    // queryPurchases/isAvailable keep their usual result shape.
    val helper = BillingHelper(this).also { billing = it }
    // The empty key and empty callback throw away the setup outcome; with the helper shown, the
    // callback receives false.
    helper.setup("") { }

    // Each branch must answer result exactly once; unknown method names fall through to
    // notImplemented.
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, billingChannelName).setMethodCallHandler { call, result ->
      when (call.method) {
        "isAvailable" -> result.success(helper.isAvailable())
        "queryPurchases" -> helper.queryPurchases(result)
        // helper.launchPurchase/consume currently return NOT_SUPPORTED
        "launchPurchase" -> {
          val sku = call.argument<String>("sku")
          // Null and empty are both rejected here, so the helper only ever receives a non-empty
          // sku.
          if (sku.isNullOrEmpty()) {
            result.error("MISSING_SKU", "sku argument is required", null)
          } else {
            helper.launchPurchase(sku, result)
          }
        }
        "consumePurchase" -> {
          val token = call.argument<String>("purchase_token")
          if (token.isNullOrEmpty()) {
            result.error("MISSING_TOKEN", "purchase_token argument is required", null)
          } else {
            helper.consume(token, result)
          }
        }
        "getGateway" -> {
          result.success("zarinpal")
        }
        // opens the system wireless settings
        "openNetworkSettings" -> {
          // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
          val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          try {
            startActivity(intent)
          } catch (e: Exception) {
            // no wireless settings screen — fall back to general settings
            startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          }
          // Reports true whether the wireless screen or the general settings screen was opened.
          result.success(true)
        }
        // opens this app's system settings page
        "openAppSettings" -> {
          val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          startActivity(intent)
          result.success(true)
        }
        "isEmulator" -> {
          result.success(isProbablyEmulator())
        }
        "setSecure" -> {
          // A missing or null argument counts as false and turns the flag off.
          val secure = call.argument<Boolean>("secure") ?: false
          setSecure(secure)
          result.success(true)
        }
        // no store review dialog available here
        "openStoreReview" -> {
          result.success(openStoreReview())
        }
        "configureBilling" -> {
          // An empty key just reports the current availability; otherwise the
          // helper is reconfigured with the given public key.
          val key = call.argument<String>("public_key") ?: ""
          // With the helper shown, both paths answer false: isAvailable returns false and
          // reconfigure passes false to its callback.
          if (key.isEmpty()) {
            result.success(helper.isAvailable())
          } else {
            helper.reconfigure(key) { ok ->
              result.success(ok)
            }
          }
        }
        else -> result.notImplemented()
      }
    }
  }

  // Emulator detection: Build-level signals first, then desktop-emulator specifics.
  private fun isProbablyEmulator(): Boolean {
    val fp = Build.FINGERPRINT ?: ""
    val model = Build.MODEL ?: ""
    val product = Build.PRODUCT ?: ""
    val manufacturer = Build.MANUFACTURER ?: ""
    val hardware = Build.HARDWARE ?: ""
    val brand = Build.BRAND ?: ""

    // && binds tighter than ||, so the final pair counts only when brand and device both start
    // with "generic".
    val primary = fp.startsWith("generic") || fp.contains("vbox") ||
      model.contains("google_sdk") || model.contains("Emulator") ||
      model.contains("Android SDK built for") || manufacturer.contains("Genymotion") ||
      product.contains("sdk_gphone") || product == "google_sdk" || product.contains("vbox86") ||
      hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox86") ||
      brand.startsWith("generic") && Build.DEVICE.startsWith("generic")

    // The desktop-emulator checks run only when none of the Build checks above matched.
    return primary || isWindowsPlayer(model, product, manufacturer, hardware, brand)
  }

  // Detects desktop emulators by name tokens, leftover files, CPU ABI,
  // ARM translation libraries and the CPU vendor in /proc/cpuinfo.
  private fun isWindowsPlayer(model: String, product: String, manufacturer: String, hardware: String, brand: String): Boolean {
    val device = Build.DEVICE ?: ""
    val board = Build.BOARD ?: ""
    val emulatorNames = setOf("bluestacks", "bstweaker", "ldplayer", "ldmnq", "noxplayer", "nox",
      "memu", "droid4x", "koplayer", "windroy", "vmos", "genymotion")
    // tokenize on non-alphanumerics so "nox" can't match inside other words
    val identity = listOf(model, product, manufacturer, hardware, brand, device, board)
      .joinToString(" ").lowercase()
    // Example: model "SM-G950 nox" lowercases and splits into sm, g950 and nox, and nox matches;
    // "noxious" stays one token and does not match.
    val tokens = identity.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()
    if (tokens.any { it in emulatorNames }) return true

    // filesystem tells left behind by common emulators
    val emulatorFiles = listOf("/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
      "/system/bin/bstshellclient", "/data/bluestacks.prop", "/system/bin/ldinit",
      "/system/bin/ldmountsf", "/system/bin/nox-prop", "/system/bin/noxd",
      "/system/bin/microvirtd", "/system/bin/memud")
    if (emulatorFiles.any { File(it).exists() }) return true

    val abis = (Build.SUPPORTED_ABIS ?: emptyArray()).map { it.lowercase() }
    // Only the first, preferred ABI counts: x86 as the first entry returns true, but x86 listed
    // after arm64-v8a does not.
    val x86 = abis.firstOrNull()?.startsWith("x86") == true
    if (x86) return true

    // ARM-on-x86 translation layers
    val translator = listOf("/system/lib/libhoudini.so", "/system/lib64/libhoudini.so",
      "/system/lib/libndk_translation.so", "/system/lib64/libndk_translation.so",
      "/system/lib/arm/libhoudini.so", "/system/lib64/arm64/libhoudini.so")
      .any { File(it).exists() }
    if (translator) return true

    try {
      // If the file can be read, its CPU vendor strings decide the result; a read failure is
      // ignored and the method returns false.
      val cpu = File("/proc/cpuinfo").readText()
      return cpu.contains("GenuineIntel") || cpu.contains("AuthenticAMD")
    } catch (e: Exception) {}

    return false
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // A null helper counts as not handled, so the superclass gets the result; the helper shown
    // always returns false.
    val handled = billing?.handleActivityResult(requestCode, resultCode, data) ?: false
    if (!handled) super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onDestroy() {
    // Releases the helper, if one was created, before the superclass tears the activity down.
    billing?.destroy()
    super.onDestroy()
  }

  /**
   * Always false, so the openStoreReview channel call answers false.
   */
  private fun openStoreReview(): Boolean = false
}
