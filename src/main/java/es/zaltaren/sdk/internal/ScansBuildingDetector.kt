/*
 * Detects which building the device is in from Wi-Fi and BLE scans. startScanning registers one
 * listener on the scanner. Each scan batch is processed only if a result callback is set and the
 * building detector allows that source; it is then buffered and matched in the given coroutine
 * scope. A BLE match stops scanning, clears the callback and reports the building id, while Wi-Fi
 * batches are handed to wifiScanCoroutine. The callback must be set before scanning, because
 * batches that arrive without one are ignored.
 */
package es.zaltaren.sdk.internal

import android.net.wifi.ScanResult
import es.zaltaren.sdk.location.OutdoorLocationOptions
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.altbeacon.beacon.Beacon

/** Reads the WiFi and BLE scans and detects the buildingId of the scanned Aps.
 * It will call back with the first building detected
 * */

internal class ScansBuildingDetector(
        private val buildingDetector: OutdoorLocationOptions.BuildingDetector,
        private val wifiScanner: ScanController,
        val apScanMatcher: ApScanMatcher,
        private val logger: Logger?,
        coroutineContext: CoroutineContext,
) : CoroutineScope {
    /**
     * Matching jobs started by launch run in this scope, so cancelling the supplied context
     * cancels them.
     */
    private val scope = CoroutineScope(coroutineContext)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    fun interface ScanResultCallback {
        fun onBuildingDetected(buildingId: String)
    }

    /**
     * Null before setResultCallback and after stop. While it is null, scan batches are ignored.
     */
    private var resultCallback: ScanResultCallback? = null

    fun setResultCallback(callback: ScanResultCallback) {
        resultCallback = callback
    }

    val wifiResults = CopyOnWriteArrayList<ScanResult>()

    private val bleBeacons = CopyOnWriteArrayList<Beacon>()
    private var beaconBatchCount = 0

    val scanListener = object : ScanController.ScanListener {
        override fun onScanResult(wifiData: WifiScanData) {
            // The callback is captured when the batch arrives, so a job already launched still
            // reports to it after stop clears the field.
            resultCallback?.let { callback ->
                val results = wifiData.scanResults
                if (buildingDetector.useWifi()) {
                    logger?.log("${results.size} wifi APs scanned")
                    wifiResults.addAll(results)
                    launch {
                        wifiScanCoroutine(callback)
                    }
                }
            }
        }

        override fun onBleScanResult(bleData: BleScanData) {
            resultCallback?.let { callback ->
                val beacons = bleData.scans.toList()
                if (buildingDetector.useBle()) {
                    logger?.log("${beacons.size} beacons scanned")
                    // The add is synchronized on the list, but the later map and clear in the job
                    // are not.
                    synchronized(bleBeacons) {
                        bleBeacons.addAll(beacons)
                    }
                    beaconBatchCount++
                    launch {
                        // Each beacon is turned into a floor key string and matched as "ble" scan
                        // data. A null result means no building was found.
                        val detect = apScanMatcher.findBestLocationId(ScansData(bleBeacons.map { ZaltarenUtils.toFloorKey(it).toString() }, "ble"))
                        // The buffer is cleared whether or not a building was found, so the next
                        // batch is matched on its own.
                        bleBeacons.clear()
                        detect?.let {
                            // Stops the scanner and clears the callback before reporting, so later
                            // batches are ignored.
                            stop()
                            callback.onBuildingDetected(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers for the Wi-Fi and BLE scans of the scanner, once.
     */
    fun startScanning() {
        // Removes the listener first, so repeated calls do not register it twice.
        wifiScanner.stopScan(scanListener)
        wifiScanner.startScanWithConfiguration(scanListener, ScanController.ScanConfiguration.DefaultConfiguration)
        wifiScanner.startScan(scanListener, ScanController.ScanFilter.NoFilter)
    }

    fun stop() {
        // Unregisters from the scanner. Clearing the callback makes any batch still in flight a
        // no-op.
        wifiScanner.stopScan(scanListener)
        resultCallback = null
    }
}
