/*
 * Shares one Wi-Fi scanner and one BLE beacon scanner among many listeners, and filters each
 * result per listener before delivering it. startScan and startScanWithConfiguration only register
 * listeners. showNotification sets the BLE scan periods, starts the Wi-Fi receiver with its
 * periodic scans, and starts beacon ranging, once, until stop() tears this down. Results arrive
 * through wifiCallback and bleCallback and are dispatched under the instance lock, which the
 * register and remove methods also hold.
 */
package es.zaltaren.sdk.internal

import android.app.Notification
import android.content.Context
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.os.Build
import android.os.Handler
import android.os.Looper
import es.zaltaren.sdk.internal.debug.sensor.BleScansBroadcaster
import es.zaltaren.sdk.internal.debug.sensor.WifiScansBroadcaster
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.location.internal.PositioningService
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Identifier

internal open class UnifiedScanner(context: Context, wifiStateListener: WifiStateListener) :
    ScanController {
    protected val wifiScanner: WifiScanReceiver = createWifiScanner(context, wifiStateListener)
    protected val bleScanner: BleBeaconScanner = createBleScanner(context)

    /**
     * Set by the first showNotification and cleared by stop(); while it is true, further
     * showNotification calls return at once.
     */
    private var started: Boolean = false
    /**
     * These record which sensors the last showNotification turned on, so stop() tears down only
     * those.
     */
    private var wifiEnabled: Boolean = false
    private var bleEnabled: Boolean = false

    /**
     * A listener added through both start methods appears in both lists; adding it twice gives
     * duplicate deliveries until stopScan removes all its entries.
     */
    private val bleListeners = mutableListOf<ListenerWithConfiguration>()
    private val wifiListeners = mutableListOf<ScannerListeners>()

    /**
     * Fixed callbacks that showNotification installs on the scanners; they route every result
     * through the per-listener filters below.
     */
    private val wifiCallback = WifiScanReceiver.ScanListener { onWifiScanResults(it) }
    private val bleCallback = BleBeaconScanner.ScanCallback { onBleScanResults(it) }

    private fun onWifiScanResults(wifiData: WifiScanData?) {
        if (wifiData != null) {
            synchronized(this@UnifiedScanner) {
                wifiListeners.forEach { listener ->
                    val configuration = listener.listenerConfigurationWifi
                    // DefaultConfiguration, and WifiVirtualMacSupport with its flag off, pass on
                    // the same scan object; only an enabled flag builds a new WifiScanData.
                    val filteredData: WifiScanData = when (configuration) {
                        is ScanController.ScanConfiguration.DefaultConfiguration -> wifiData
                        is ScanController.ScanConfiguration.WifiVirtualMacSupport -> {
                            if (configuration.isWifiVirtualMacSupportEnabled) {
                                val results = ArrayList<ScanResult>()
                                for (source in wifiData.scanResults) {
                                    // Replaces the last character of each BSSID with "0". For
                                    // example, "aa:bb:cc:dd:ee:f3" becomes "aa:bb:cc:dd:ee:f0", so
                                    // addresses differing only in that digit compare equal. Copies
                                    // are changed, so other listeners keep the scanned addresses.
                                    val scanResult = ScanResult(source)
                                    scanResult.BSSID = scanResult.BSSID.substring(0, scanResult.BSSID.length - 1) + "0"
                                    results.add(scanResult)
                                }
                                WifiScanData(wifiData.timestamp, results)
                            } else {
                                wifiData
                            }
                        }

                    }
                    listener.scannerListener.onScanResult(filteredData)
                }
            }
        }

    }

    private fun onBleScanResults(bleData: BleScanData?) {
        if (bleData != null) {
            synchronized(this@UnifiedScanner) {
                bleListeners.forEach { listener ->
                    val filter = listener.listenerConfiguration
                    val filteredData: BleScanData = when (filter) {
                        is ScanController.ScanFilter.NoFilter -> bleData
                        is ScanController.ScanFilter.CustomLayoutsFilter -> {
                            // Keep only the scans whose frame is one of the default
                            // regions or one of the custom layouts of the listener.
                            val beaconFrames = bleData.scans
                            val filteredRegions: List<Identifier> = filter.customLayouts
                            // Rebuilt for each listener on every result by merging the shared
                            // uuidRegions with this listener's custom layouts; duplicate
                            // identifiers collapse in the set.
                            val uuidRegions = HashSet<Identifier>()
                            uuidRegions.addAll(BleBeaconScanner.uuidRegions)
                            uuidRegions.addAll(filteredRegions)
                            val nodes: ArrayList<Beacon> = ArrayList()
                            for (node in beaconFrames) {
                                for (region in uuidRegions) {
                                    // Only the first identifier is compared; the break adds each
                                    // beacon at most once, and beacons keep their scan order.
                                    if (node.id1 == region) {
                                        nodes.add(node)
                                        break
                                    }
                                }
                            }
                            BleScanData(bleData.timestamp, nodes)
                        }
                    }
                    // Delivery runs under the instance lock, so startScan,
                    // startScanWithConfiguration and stopScan called from other threads wait until
                    // every listener has been called.
                    listener.scannerListener.onBleScanResult(filteredData)
                }
            }
        }
    }


    override fun showNotification(
        notification: Notification?,
        wifi: Boolean,
        ble: Boolean,
        bleForeground: Boolean
    ) {
        // The setup runs once per start/stop cycle; the arguments of later calls are ignored until
        // stop() clears started.
        if (started) {
            return
        }
        started = true
        wifiEnabled = wifi
        bleEnabled = ble

        // With a notification, BLE scans run for 1.5 s with 1.5 s gaps under a foreground service;
        // without one, 10 s scans are separated by 300 s gaps and foreground-service scanning is
        // turned off.
        if (notification != null) {
            bleScanner.beaconManager.setForegroundScanPeriod(1500L)
            bleScanner.beaconManager.setForegroundBetweenScanPeriod(1500L)
            // AltBeacon rejects changing foreground-service scanning while a consumer is bound, so
            // the switch is skipped then and only the periods change.
            if (!bleScanner.beaconManager.isAnyConsumerBound()) {
                bleScanner.beaconManager.enableForegroundServiceScanning(notification, PositioningService.NOTIFICATION_ID)
            }
        } else {
            bleScanner.beaconManager.setForegroundScanPeriod(10000L)
            bleScanner.beaconManager.setForegroundBetweenScanPeriod(300000L)
            if (!bleScanner.beaconManager.isAnyConsumerBound()) {
                bleScanner.beaconManager.disableForegroundServiceScanning()
            }
        }

        if (wifi) {
            // Locking wifiScanner keeps this setup from interleaving with the teardown in stop(),
            // which takes the same lock.
            synchronized(wifiScanner) {
                wifiScanner.scanListener = wifiCallback
                if (!wifiScanner.started) {
                    if (wifiScanner.sensorConfigurator.useWifi) {
                        val throttlingCheckEnabled = Features.isCheckWifiThrottlingEnabled
                        // Throttle tracking applies only from API level 28, and its count restarts
                        // with each setup.
                        wifiScanner.throttlingChecker.checkThrottling = Build.VERSION.SDK_INT >= 28
                        wifiScanner.throttlingChecker.scanCount = 0
                        // Picks the interval: 31000 ms when isScanThrottled reports throttling,
                        // otherwise 2000 ms when BLE is also in use and 950 ms for Wi-Fi alone.
                        if (WifiScanThrottle.isScanThrottled(wifiScanner.context, throttlingCheckEnabled)) {
                            wifiScanner.scanInterval = 31000
                        } else {
                            wifiScanner.scanInterval = if (wifiScanner.sensorConfigurator.useBle) 2000 else 950
                        }
                        // Clears results and scan time left from an earlier session before the
                        // receiver is registered; the wake lock taken here is released in stop().
                        wifiScanner.lastResults.clear()
                        wifiScanner.started = true
                        wifiScanner.wakeLock.acquire()
                        wifiScanner.context.registerReceiver(wifiScanner, IntentFilter("android.net.wifi.SCAN_RESULTS"))
                        wifiScanner.lastScanTime = 0L
                        // Creates a new main-looper handler for each session; the first periodic
                        // scan is posted one interval ahead, while startScan() requests a scan
                        // now.
                        wifiScanner.handler = Handler(Looper.getMainLooper())
                        wifiScanner.handler.postDelayed(
                            PeriodicScanRunnable(wifiScanner),
                            wifiScanner.scanInterval.toLong()
                        )
                        wifiScanner.startScan()
                    }
                }
            }
        }

        if (ble) {
            val isForegroundScanEnabled = bleForeground
            synchronized(bleScanner) {
                bleScanner.scanListener = bleCallback
                if (bleScanner.bluetoothSupported) {
                    // Records that Bluetooth was off at setup; stop() then switches the adapter
                    // off again if it is on.
                    bleScanner.restarting = !bleScanner.bluetoothAdapter.isEnabled
                    // scanRunnable and the model-specific restartRunnable are posted only when
                    // bleForeground is true and isSpecialDevice() is false; ranging of
                    // BleBeaconScanner.region starts in every case.
                    var scanEnabled = isForegroundScanEnabled
                    if (ZaltarenUtils.isSpecialDevice()) {
                        scanEnabled = false
                    }
                    if (scanEnabled) {
                        bleScanner.handler.post(bleScanner.scanRunnable)
                    }
                    bleScanner.beaconManager.addRangeNotifier(bleScanner.beaconListener)
                    bleScanner.beaconManager.startRangingBeacons(BleBeaconScanner.region)
                    if (scanEnabled) {
                        if (Build.MODEL == "HUAWEI GRA-L09") {
                            bleScanner.handler.postDelayed(
                                bleScanner.restartRunnable,
                                240000L
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Shares the instance lock with result dispatch, so removal never happens mid-delivery; every
     * entry of the listener is removed from both lists.
     */
    @Synchronized
    override fun stopScan(scannerListener: ScanController.ScanListener) {
        bleListeners.removeAll { it.scannerListener == scannerListener }
        wifiListeners.removeAll { it.scannerListener == scannerListener }
    }

    /**
     * Only registers the listener; the sensors start in showNotification.
     */
    @Synchronized
    override fun startScan(
        scannerListener: ScanController.ScanListener,
        listenerConfigurationBle: ScanController.ScanFilter
    ) {
        bleListeners.add(ListenerWithConfiguration(scannerListener, listenerConfigurationBle))
    }

    @Synchronized
    override fun startScanWithConfiguration(
        scannerListener: ScanController.ScanListener,
        listenerConfigurationWifi: ScanController.ScanConfiguration
    ) {
        wifiListeners.add(ScannerListeners(scannerListener, listenerConfigurationWifi))
    }

    override fun stop() {
            // Cleared first so that the next showNotification sets everything up again.
            started = false
            if (wifiEnabled) {
                synchronized(wifiScanner) {
                    if (wifiScanner.started &&
                        wifiScanner.sensorConfigurator.useWifi
                    ) {
                        // Releases the receiver, pending periodic scans and wake lock; any
                        // exception is swallowed, so the BLE teardown still runs.
                        try {
                            wifiScanner.context.unregisterReceiver(wifiScanner)
                            wifiScanner.handler.removeCallbacksAndMessages(null)
                            if (wifiScanner.wakeLock.isHeld) {
                                wifiScanner.wakeLock.release()
                            }
                            wifiScanner.started = false
                            wifiScanner.lastResults.clear()
                        } catch (ex: Exception) {
                            // ignored
                        }
                    }
                }
            }

            if (bleEnabled) {
                bleScanner.beaconManager.removeRangeNotifier(bleScanner.beaconListener)
                bleScanner.beaconManager.stopRangingBeacons(BleBeaconScanner.region)
                // Turns Bluetooth off only when it was off at setup, is on now, and the device is
                // not special.
                if (bleScanner.restarting) {
                    if (bleScanner.bluetoothAdapter.isEnabled) {
                        if (!ZaltarenUtils.isSpecialDevice()) {
                            bleScanner.bluetoothAdapter.disable()
                        }
                    }
                }
                // Drops pending scanRunnable and restartRunnable posts along with any other
                // message on this handler.
                bleScanner.handler.removeCallbacksAndMessages(null)
            }
    }

    companion object Static {
        const val TAG = "UnifiedScanner"

        private fun createWifiScanner(context: Context, wifiStateListener: WifiStateListener): WifiScanReceiver =
            WifiScanReceiver(
                context,
                Features,
                WifiScansBroadcaster(SensorDebug.broadcaster),
                wifiStateListener
            )

        private fun createBleScanner(context: Context): BleBeaconScanner = newBleScanner(context)
        private fun newBleScanner(context: Context): BleBeaconScanner =
            BleBeaconScanner(context, BleScansBroadcaster(SensorDebug.broadcaster), ::reportBleUnavailable)

        /**
         * The message is ignored; every BLE unavailability report only sets
         * LocationStatus.BLE_NOT_AVAILABLE.
         */
        private fun reportBleUnavailable(s: String) {
            LocationStatus.BLE_NOT_AVAILABLE.update()
        }
    }
}
