/*
 * Packs a ranging timestamp and the beacons into one intent and sends it through the local
 * broadcast manager. It reuses the Wi-Fi broadcaster's extra keys, so a receiver reads both kinds
 * of scan with the same keys.
 */
package es.zaltaren.sdk.internal.debug.sensor

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.altbeacon.beacon.Beacon

/**
 * Broadcasts each BLE ranging result locally as ACTION_BLE_SCANS, for debugging.
 */
class BleScansBroadcaster internal constructor(private val broadcaster: LocalBroadcastManager?) {
    fun send(timestamp: Long, beacons: List<Beacon>) {
        val intent = Intent(ACTION_BLE_SCANS)
            .putExtra(WifiScansBroadcaster.EXTRA_TIMESTAMP, timestamp)
            .putParcelableArrayListExtra(WifiScansBroadcaster.EXTRA_SCANS, ArrayList(beacons))
        // With no broadcast manager the intent is still built, but nothing is sent.
        broadcaster?.sendBroadcast(intent)
    }

    companion object {
        const val ACTION_BLE_SCANS = "es.zaltaren.sdk.internal.debug.BLE_SCANS"
    }
}
