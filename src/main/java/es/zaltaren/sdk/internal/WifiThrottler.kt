package es.zaltaren.sdk.internal

import android.content.Context

/**
 * Holds only the callback and mutable state; checkThrottling starts true, scanCount zero.
 */
internal class WifiThrottler(
    val onWifiThrottledCallback: OnWifiThrottledCallback
) {

    interface OnWifiThrottledCallback {
        fun onWifiThrottled()
    }

    var checkThrottling: Boolean = true
    var scanCount = 0

    /**
     * A scan the system refuses while throttling is checked counts as throttled: the callback is told
     * once, and checking stops until the next start. A started scan resets the count of refusals.
     */
    fun onScanStarted(scanStarted: Boolean, context: Context) {
        if (!checkThrottling) {
            return
        }
        if (scanStarted) {
            scanCount = 0
            return
        }
        scanCount++
        checkThrottling = false
        onWifiThrottledCallback.onWifiThrottled()
    }
}
