/*
 * Replays billing-channel calls listed in the `calls` system property against a
 * Robolectric-launched MainActivity. For each call it prints the reply, the activities the call
 * started and the window's FLAG_SECURE state. callDart sends each call through the engine's
 * messenger and records whichever Result callback fires.
 */
package ir.oblavel.android

import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sends a call from the Dart side on the billing channel and returns its reply as text. */
fun callDart(activity: MainActivity, method: String, arguments: Map<String, Any?> = emptyMap()): String {
  // This value survives only if the handler never calls the Result, because the stub messenger
  // runs handlers synchronously.
  var reply = "no reply"
  activity.flutterEngine.dartExecutor.binaryMessenger.send("ir.oblavel.billing", MethodCall(method, arguments),
    object : MethodChannel.Result {
      override fun success(result: Any?) { reply = "success $result" }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
      override fun notImplemented() { reply = "not implemented" }
    })
  return reply
}

fun isSecure(activity: MainActivity): Boolean =
  activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

/**
 * The start: launches MainActivity as Android would and plays the Dart side with the calls in the
 * system property `calls`, e.g. -Dcalls="getGateway; launchPurchase sku=gold; setSecure secure=true".
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun run() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    for (line in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = line.split(Regex("\\s+"))
      val arguments = words.drop(1).associate {
        // Appending "" lets a word without "=" still destructure, so "gold" gives key "gold" and
        // value "".
        val (key, value) = it.split("=", limit = 2) + ""
        // Only an exact "true" or "false" becomes a Boolean, so secure=true arrives as true rather
        // than the string.
        key to (value.toBooleanStrictOrNull() ?: value)
      }
      println("$line -> ${callDart(activity, words[0], arguments)}")
      // Drains every activity this call started, so none of them is reported under the next call.
      while (true) {
        val started = shadowOf(activity).nextStartedActivity ?: break
        println("  started ${started.action} data=${started.data} flags=0x${Integer.toHexString(started.flags)}")
      }
      println("  FLAG_SECURE ${isSecure(activity)}")
    }
    controller.destroy()
  }
}
