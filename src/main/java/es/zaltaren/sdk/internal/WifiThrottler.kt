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
     * once, and checking stops until the next start.
     */
    fun onScanStarted(scanStarted: Boolean, context: Context) {
        if (!checkThrottling || scanStarted) {
            return
        }
        checkThrottling = false
        onWifiThrottledCallback.onWifiThrottled()
    }
}
