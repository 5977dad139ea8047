/*
 * Sends the time and results of one Wi-Fi scan as a single local broadcast. The timestamp and
 * scans keys defined here are also used by the BLE broadcaster's intents.
 */
package es.zaltaren.sdk.internal.debug.sensor

import android.content.Intent
import android.net.wifi.ScanResult
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Broadcasts each Wi-Fi scan locally as ACTION_WIFI_SCANS, for debugging.
 */
internal class WifiScansBroadcaster(private val broadcaster: LocalBroadcastManager?) {
    fun send(timestamp: Long, scans: List<ScanResult>) {
        val intent = Intent(ACTION_WIFI_SCANS)
            .putExtra(EXTRA_TIMESTAMP, timestamp)
            .putParcelableArrayListExtra(EXTRA_SCANS, ArrayList(scans))
        // A null broadcast manager makes sending a no-op.
        broadcaster?.sendBroadcast(intent)
    }

    companion object {
        const val ACTION_WIFI_SCANS = "es.zaltaren.sdk.internal.debug.WIFI_SCANS"
        const val EXTRA_TIMESTAMP = "timestamp"
        const val EXTRA_SCANS = "scans"
    }
}
