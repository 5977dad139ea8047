package es.zaltaren.sdk.internal

import android.app.Activity

/**
 * Asks the user to keep Wi-Fi scanning available; requestInProgress is set while the request is
 * shown, so a scan meanwhile does not count the scanning as deactivated.
 */
internal class RequestWifiScanAlwaysAvailableActivity : Activity() {
    companion object {
        @JvmField
        @Volatile
        var requestInProgress = false
    }
}
