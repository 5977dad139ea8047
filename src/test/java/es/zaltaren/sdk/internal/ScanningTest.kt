/*
 * Drives the SDK's scanner and a positioning session under Robolectric. Scans records every Wi-Fi
 * and BLE result a ScanController listener is given, so two listeners with different options can
 * be compared on one scan. In these tests showNotification is called with its second flag set for
 * Wi-Fi scans and its third for BLE, after the listeners are registered. startIndoor binds the
 * positioning service and requests Wi-Fi positioning in building 1 for the recording listener,
 * whose statuses and locations the session tests poll. The battery saver test reaches into the
 * session's detector, controller and sensor handler and feeds them sensor events directly.
 */
package es.zaltaren.sdk.internal

import android.hardware.Sensor
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import es.zaltaren.sdk.RecordingLocationListener
import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.calibration.CalibrationManager
import es.zaltaren.sdk.location.ExternalLocation
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.location.Coordinate
import org.altbeacon.beacon.BeaconManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Wi-Fi and BLE scans through the SDK's scanner, and the battery saver of a positioning session. */
@RunWith(RobolectricTestRunner::class)
class ScanningTest {
    @get:Rule val sdk = SdkRule()

    /**
     * statuses and locations below are the listener's own lists, so tests read and clear them
     * through these names.
     */
    private val listener = RecordingLocationListener()
    private val statuses = listener.statuses
    private val locations = listener.locations

    private class Scans : ScanController.ScanListener {
        val wifi = mutableListOf<WifiScanData>()
        val ble = mutableListOf<BleScanData>()
        override fun onScanResult(result: WifiScanData) { wifi += result }
        override fun onBleScanResult(result: BleScanData) { ble += result }
    }

    /** Indoor positioning in building 1, with the app's location at its centre. */
    private fun startIndoor(request: LocationRequest.Builder) {
        sdk.bindPositioningService()
        ZaltarenSdk.locationManager().requestLocationUpdates(request.buildingIdentifier("1").useWifi(true).build(), listener)
        ZaltarenSdk.locationManager().addExternalLocation(ExternalLocation("11", Coordinate(40.4168, -3.7038)))
    }

    @Test
    fun wifiScanReachesTwoListenersWithTheirOwnOptions() {
        Features.useWifi = true // as a location request that uses Wi-Fi sets it
        val plain = Scans()
        val folded = Scans()
        SdkState.scanner.startScanWithConfiguration(plain, ScanController.ScanConfiguration.DefaultConfiguration)
        // The second listener asks for virtual MAC support, and the same scan of aa:bb:cc:dd:ee:f3
        // reaches it as aa:bb:cc:dd:ee:f0 while the plain listener keeps f3.
        SdkState.scanner.startScanWithConfiguration(folded, ScanController.ScanConfiguration.WifiVirtualMacSupport(true))
        SdkState.scanner.showNotification(null, true, false, false)
        sdk.scanWifi("aa:bb:cc:dd:ee:f3")
        sdk.awaitUntil { plain.wifi.isNotEmpty() && folded.wifi.isNotEmpty() }
        assertEquals(listOf("aa:bb:cc:dd:ee:f3"), plain.wifi.single().scanResults.map { it.BSSID })
        assertEquals(listOf("aa:bb:cc:dd:ee:f0"), folded.wifi.single().scanResults.map { it.BSSID })
    }

    @Test
    fun throttledScanGivesItsStatus() {
        // Every startScan now fails, which the session reports as WIFI_SCAN_THROTTLED among the
        // recorded statuses.
        shadowOf(sdk.app.getSystemService(WifiManager::class.java)).setStartScanSucceeds(false)
        startIndoor(LocationRequest.Builder())
        sdk.awaitUntil { LocationStatus.WIFI_SCAN_THROTTLED in statuses }
    }

    /** With background scanning off, a scan stops a running calibration and switches Wi-Fi on. */
    @Test
    fun scanWithoutBackgroundScanningStopsCalibrationAndSwitchesWifiOn() {
        Features.useWifi = true
        val wifi = sdk.app.getSystemService(WifiManager::class.java)!!
        // With always-available scanning off and Wi-Fi disabled, there is no way to scan in the
        // background, the case this test covers.
        shadowOf(wifi).setIsScanAlwaysAvailable(false)
        wifi.isWifiEnabled = false
        val codes = mutableListOf<CalibrationManager.Code>()
        (ZaltarenSdk.calibrationManager() as CalibrationManagerImpl).calibrator =
            CalibrationManagerImpl.Calibrator { codes += it }.apply { running = true }
        // Both effects are checked right after this call with no waiting, so the calibrator is
        // told WIFI_SCANNING_DEACTIVATED and Wi-Fi is switched on within it.
        SdkState.scanner.showNotification(null, true, false, false)
        assertEquals(listOf(CalibrationManager.Code.WIFI_SCANNING_DEACTIVATED), codes)
        assertTrue(wifi.isWifiEnabled)
    }

    /** The iBeacon parser and range notifier the SDK's scanner gives the AltBeacon library; a listener's layouts filter. */
    @Test
    fun iBeaconFrameGivesBeaconWithUuidMajorMinor() {
        val all = Scans()
        val known = Scans()
        // NoFilter lets every beacon through, while CustomLayoutsFilter with an empty list keeps,
        // per the last assertion, only the beacon in the SDK's first UUID region.
        SdkState.scanner.startScan(all, ScanController.ScanFilter.NoFilter)
        SdkState.scanner.startScan(known, ScanController.ScanFilter.CustomLayoutsFilter(emptyList()))
        SdkState.scanner.showNotification(null, false, true, false)
        val beaconManager = BeaconManager.getInstanceForApplication(sdk.app)
        // Two frames are built, one for the SDK's first region UUID and one for another UUID, both
        // with major 0001 and minor 0002. Each is parsed with the last parser registered with the
        // library.
        val beacons = listOf(BleBeaconScanner.uuidRegions[0].toString(), "00112233-4455-6677-8899-aabbccddeeff").map { uuid ->
            val frame = ("0201061aff4c000215" + uuid.replace("-", "") + "0001" + "0002" + "c5")
                .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            beaconManager.beaconParsers.last().fromScanData(frame, -60, null, System.currentTimeMillis())
        }
        // Each registered ranging notifier is called directly, as the library would call it after
        // ranging the SDK's region.
        beaconManager.rangingNotifiers.forEach { it.didRangeBeaconsInRegion(beacons, BleBeaconScanner.region) }
        sdk.awaitUntil { all.ble.isNotEmpty() && known.ble.isNotEmpty() }
        assertEquals(listOf("f7826da6-4fa2-4e98-8024-bc5b71e0893e", "1", "2"), beacons[0].identifiers.map { it.toString() })
        // all gets both beacons and known only the first; comparing them as one pair makes a
        // failure show both lists.
        assertEquals(beacons to beacons.take(1), all.ble.single().scans to known.ble.single().scans)
    }

    @Test
    fun stillDeviceEntersBatterySaverAndLeavesItOnMotion() {
        startIndoor(LocationRequest.Builder().useBatterySaver(true))
        sdk.awaitUntil { locations.isNotEmpty() }
        // single() asserts that the session registered exactly one MotionStabilityDetector. From
        // it the test walks to the battery saver controller and the service's sensor handler.
        val detector = LocationSensors.getInstance().listeners.filterIsInstance<MotionStabilityDetector>().single()
        val controller = (detector.listener as BatterySaver.DetectorListener).outer.controller
        val sensors = controller.service.sensors.sensorEventHandler
        // The same sensor handler tells the compass status: low magnetometer accuracy asks for calibration
        listOf(3, 1).forEach { sensors.onAccuracyChanged(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), it) }
        // Accuracy 3 is sent first and then 1, and the wait looks only at the latest COMPASS
        // status, which has to be COMPASS_CALIBRATION_NEEDED after the low one.
        sdk.awaitUntil { statuses.lastOrNull { it.name.startsWith("COMPASS") } == LocationStatus.COMPASS_CALIBRATION_NEEDED }
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Counts samples; each timestamp is that count times 20,000,000 ns, so samples arrive 20
        // ms apart.
        var time = 0L
        // A window of accelerometer samples, its last one coming a second after the window opened
        fun window(vararg z: Float) = z.forEachIndexed { i, value ->
            if (i == z.lastIndex) detector.windowStartTime = 1
            sensors.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(0f, 0f, value)).setTimestamp(++time * 20_000_000).build())
            // The main-thread work for each sample runs before the next sample is sent.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Each window here is a single sample of a constant 9.8 on z, so every sample closes a
        // window. 81 such windows bring the controller to STILL and the service to SAVING.
        repeat(81) { window(9.8f) }
        assertEquals(BatterySaverController.Mode.STILL, controller.mode)
        assertEquals(LocationSensorService.ServiceState.SAVING, controller.service.state)
        locations.clear()
        // For three seconds of uptime while saving, no location may arrive.
        val saving = SystemClock.uptimeMillis() + 3000
        sdk.awaitUntil { SystemClock.uptimeMillis() > saving }
        assertTrue(locations.isEmpty())
        // Two windows alternating 5 and 15 give the detector movement, bringing back MOVEMENT and
        // STARTED, after which locations arrive again.
        repeat(2) { window(5f, 15f) }
        assertEquals(BatterySaverController.Mode.MOVEMENT, controller.mode)
        assertEquals(LocationSensorService.ServiceState.STARTED, controller.service.state)
        sdk.awaitUntil { locations.isNotEmpty() }
    }
}
