package es.zaltaren.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.calibration.CalibrationManager
import es.zaltaren.sdk.internal.debug.sensor.WifiScansBroadcaster
import es.zaltaren.sdk.location.LocationStatus
import java.util.Collections
import java.util.HashMap

/**
 * Receiver that notifies when the device performs a Wi-Fi scan.
 */
@Suppress("DEPRECATION")
internal class WifiScanReceiver(
    val context: Context,
    val sensorConfigurator: Features,
    private val broadcaster: WifiScansBroadcaster?,
    private var scanSettings: WifiStateListener?
) : BroadcastReceiver() {

    fun interface ScanListener {
        fun onScanResults(results: WifiScanData)
    }

    var handler: Handler = Handler(Looper.getMainLooper())

    var lastScanTime: Long = 0
    private var scanDuration: Long = 0
    /**
     * Lower bound of the staleness window in ms. Throttling raises it to 31000, which also keeps
     * stored results alive for at least 31 s.
     */
    var scanInterval: Int = 2000

    var scanListener: ScanListener? = null
    val lastResults = HashMap<String, ScanResult>()

    var started: Boolean = false
    private var wifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wakeLock: WifiManager.WifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "WifiLock")

    private val throttleCallback = object : WifiThrottler.OnWifiThrottledCallback {
        override fun onWifiThrottled() {
            onScanThrottled()
        }
    }

    val throttlingChecker = WifiThrottler(throttleCallback)

    companion object {
        private val TAG = WifiScanReceiver::class.java.simpleName
    }

    /**
     * Synchronized on this receiver, so overlapping broadcasts are handled one at a time.
     */
    @Synchronized
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts are ignored unless startScan set a start time. The time is cleared after
        // each handled scan, so repeated broadcasts are dropped.
        if (lastScanTime == 0L) {
            return
        }
        val currentTime = System.currentTimeMillis()
        // Clamped to 0 if the wall clock moved backwards, so the staleness window never goes below
        // scanInterval.
        scanDuration = currentTime - lastScanTime
        if (scanDuration < 0) {
            scanDuration = 0
        }

        // On M and later, EXTRA_RESULTS_UPDATED false means the scan did not produce fresh
        // results. A missing extra counts as updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !intent.getBooleanExtra(
                WifiManager.EXTRA_RESULTS_UPDATED,
                true
            )
        ) {
            lastScanTime = 0
            return
        }

        // ScanResult.timestamp is in microseconds since boot, so the staleness checks compare it,
        // divided by 1000, against elapsedRealtime.
        val scanCompletionTime = SystemClock.elapsedRealtime()

        val scanResults = wifiManager.scanResults

        val results = ArrayList<ScanResult>()

        // Expire stored scans.
        val scansToDiscard = mutableListOf<String>()
        // Keys are collected first and removed afterwards, so the map is never modified while it
        // is being iterated.
        lastResults.forEach { (bssid, scanResult) ->
            if (isResultStale(scanCompletionTime, scanResult)) {
                scansToDiscard.add(bssid)
            }
        }
        for (bssid in scansToDiscard) {
            lastResults.remove(bssid)
        }

        // Update received scans.
        for (scanResult in scanResults) {
            val storedScanResult = lastResults[scanResult.BSSID]
            // Only a stronger reading replaces a stored one. An equal or weaker new reading leaves
            // the older entry and its timestamp in place.
            if (storedScanResult != null && scanResult.level <= storedScanResult.level) {
                continue
            }
            lastResults[scanResult.BSSID] = scanResult
        }

        // Send stored scans.
        for (scanResult in lastResults.values) {
            // Stale results and levels outside the open range (-100, -30) are withheld but stay
            // stored. For example, -30 and -100 are both excluded.
            if (isResultStale(scanCompletionTime, scanResult)
                || scanResult.level >= -30
                || scanResult.level <= -100
            ) {
                if (isResultStale(scanCompletionTime, scanResult)) {
                    val scanElapsedTime: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        scanResult.timestamp / 1000L
                    } else {
                        0
                    }
                }

                continue
            }

            results.add(scanResult)
        }

        // Strongest first.
        sortByLevel(results)

        if (scanListener != null) {
            scanListener!!.onScanResults(
                WifiScanData(System.currentTimeMillis(), results)
            )
        }
        broadcaster?.send(currentTime, results)

        // Cleared so later broadcasts are ignored until the next startScan.
        lastScanTime = 0

    }

    // Handles a Wi-Fi scan throttle event.
    private fun onScanThrottled() {
        // Set a low scan frequency.
        scanInterval = 31000

        // Cancel calibration if Wi-Fi is throttled.
        if (scanSettings != null) {
            // Calibration is stopped and location status is reported only when scanSettings is
            // set.
            if ((ZaltarenSdk.calibrationManager() as CalibrationManagerImpl).isCalibrating()) {
                val calibrator = (ZaltarenSdk.calibrationManager() as CalibrationManagerImpl).calibrator
                calibrator?.let {
                    it.running = false
                    it.listener?.onError(CalibrationManager.Code.WIFI_THROTTLED)
                }
            }

            if ((ZaltarenSdk.locationManager() as PositioningLocationManager).isRunning()) {
                val status = LocationStatus.WIFI_SCAN_THROTTLED
                (ZaltarenSdk.locationManager() as PositioningLocationManager).onStatusChanged(status)
            }
        }
    }

    // Sort by level (highest to lowest).
    private fun sortByLevel(scanResults: MutableList<ScanResult>) {
        Collections.sort(scanResults, Comparator { o1, o2 -> Integer.compare(o2.level, o1.level) })
    }

    private fun isResultStale(currentTime: Long, result: ScanResult): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Stale when the age in ms exceeds the larger of scanInterval and the last scan
            // duration. With an interval of 2000 and a duration of 3500, results older than 3500
            // ms are dropped. Before JELLY_BEAN_MR1 nothing is ever stale.
            currentTime - result.timestamp / 1000L > Math.max(
                scanInterval.toLong(),
                scanDuration
            )
        } else false
    }

    /**
     * Perform a Wi-Fi scan.
     * SDK versions >= 18 will scan Wi-Fi directly, bypassing Wi-Fi enable checks.
     * Older SDK versions will enable Wi-Fi if not already on, then scan.
     */
    fun startScan() {
        // These checks run only while started with Wi-Fi enabled in the features. startScan
        // below is called either way.
        if (started && sensorConfigurator.useWifi) {
            val isAirplaneModeOn = ZaltarenUtils.isAirplaneModeOn(context)

            val isScanAlwaysAvailable: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                wifiManager.isScanAlwaysAvailable
            } else {
                false
            }

            // Background scanning being off (outside airplane mode, with no request pending) stops
            // a running calibration with WIFI_SCANNING_DEACTIVATED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && !isScanAlwaysAvailable && !isAirplaneModeOn
                && !RequestWifiScanAlwaysAvailableActivity.requestInProgress) {
                scanSettings!!

                // Cancel the calibration if the scanning has been turned off.
                if ((ZaltarenSdk.calibrationManager() as CalibrationManagerImpl).isCalibrating()) {
                    val calibrator = (ZaltarenSdk.calibrationManager() as CalibrationManagerImpl).calibrator
                    calibrator?.let {
                        it.running = false
                        it.listener?.onError(CalibrationManager.Code.WIFI_SCANNING_DEACTIVATED)
                    }
                }
            }

            // Wi-Fi is switched on only when background scanning cannot be used.
            if (!isScanAlwaysAvailable && !wifiManager.isWifiEnabled) {
                wifiManager.isWifiEnabled = true
            }
        }


        // Only the first pending scan sets the start time, so scanDuration is measured from the
        // earliest unanswered request.
        if (lastScanTime == 0L) {
            lastScanTime = System.currentTimeMillis()
        }
        val scanStarted = wifiManager.startScan()
        throttlingChecker.onScanStarted(scanStarted, context)
    }
}
