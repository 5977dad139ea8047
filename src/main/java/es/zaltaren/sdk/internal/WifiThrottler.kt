package es.zaltaren.sdk.internal

/**
 * Holds only the callback and mutable state; enabled starts true, counter zero.
 */
internal class WifiThrottler(
    val onWifiThrottledCallback: OnWifiThrottledCallback
) {

    interface OnWifiThrottledCallback {
        fun onWifiThrottled()
    }

    var enabled: Boolean = true
    var counter = 0

}
