package ir.oblavel.android.billing

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodChannel

/**
 * Every method answers at once, and no callback or result is kept for later.
 */
class BillingHelper(private val activity: Activity) {

    /**
     * No-op for the ZarinPal build: `isAvailable()` always returns `false`, and
     * everything that would need in-app billing short-circuits with a
     * "not supported" error.
     */
    fun setup(key: String, onReady: (Boolean) -> Unit) {
        // onReady runs before setup returns, always with false.
        onReady(false)
    }

    /**
     * No-op companion to [setup]; always reports `false`.
     */
    fun reconfigure(base64PublicKey: String, onReady: (Boolean) -> Unit) {
        onReady(false)
    }

    fun launchPurchase(sku: String, result: MethodChannel.Result) {
        // Dart callers can match on the NOT_SUPPORTED code.
        result.error("NOT_SUPPORTED", "ZarinPal uses a web redirect, not in-app billing. Use the charge endpoint instead.", null)
    }

    fun consume(purchaseToken: String, result: MethodChannel.Result) {
        result.error("NOT_SUPPORTED", "ZarinPal has no in-app billing purchases to consume.", null)
    }

    fun queryPurchases(result: MethodChannel.Result) {
        // an empty list, not an error
        result.success(emptyList<Map<String, Any?>>())
    }

    fun isAvailable(): Boolean = false

    /**
     * Always false, so MainActivity passes every activity result on to super.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun destroy() {}
}
