package es.zaltaren.sdk.internal

import es.zaltaren.sdk.RecordingLocationListener
import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.awaitCacheWrites
import es.zaltaren.sdk.cacheStrategy
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.OutdoorLocationOptions
import es.zaltaren.sdk.offMainThread
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scan-based building detection of global positioning, against the access-point model it downloads. */
@RunWith(RobolectricTestRunner::class)
class BuildingDetectionTest {
    @get:Rule val sdk = SdkRule()

    private val listener = RecordingLocationListener()
    private val locations = listener.locations

    /** The stored model's rows, read off the main thread as Room wants. */
    private fun storedAps(): List<ModelKey> = offMainThread { SdkState.database.modelApsDao().getAll() }

    /**
     * Global positioning that detects buildings by Wi-Fi scans (and the building selector's
     * geofences; with the detector on while indoor when [alwaysOn]), once the model is stored.
     */
    private fun start(geofences: Boolean = false, alwaysOn: Boolean = false) {
        sdk.bindPositioningService()
        ZaltarenSdk.locationManager().requestLocationUpdates(LocationRequest.Builder().useGlobalLocation(true).useGps(true)
            .useWifi(true).outdoorLocationOptions(OutdoorLocationOptions.Builder().buildingDetector(OutdoorLocationOptions.BuildingDetector.WIFI)
                .useGeofencesInBuildingSelector(geofences).scansBasedDetectorAlwaysOn(alwaysOn).enableOpenSkyDetector(false).build()).build(), listener)
        sdk.awaitUntil { storedAps().isNotEmpty() }
    }

    /** The device, at [latitude], [longitude] (building 2), scans the access point [bssid] until [done]. */
    private fun scan(bssid: String, latitude: Double = 40.4175, longitude: Double = -3.7025, done: () -> Boolean) {
        sdk.awaitUntil(30) {
            sdk.simulateGpsFix(latitude, longitude)
            sdk.scanWifi(bssid)
            done()
        }
    }

    @Test
    fun scansMatchingNoneDetectNothing() {
        start()
        scan(UNKNOWN_AP) { locations.count { it.isOutdoor } >= 10 }
        assertTrue(locations.none { it.isIndoor })
    }

    /** Without a detected building, the device's fix in a building's trainer geofence selects it. */
    @Test
    fun trainerGeofenceSelectsBuildingWhileScanning() {
        start(geofences = true)
        scan(UNKNOWN_AP) { locations.any { it.isIndoor } }
        assertEquals("2", locations.first { it.isIndoor }.buildingIdentifier)
    }

    /**
     * Scans matching one building's access points detect it; out of the building, the engine's answers
     * stop indoor positioning; back in, the scans detect it again.
     */
    @Test
    fun leavingDetectedBuildingGoesOutdoorAndItsScansDetectItAgain() {
        start()
        scan(BUILDING_2_AP) { locations.any { it.isIndoor } }
        assertEquals("2", locations.first { it.isIndoor }.buildingIdentifier)
        scan(UNKNOWN_AP, 40.0, -3.0) { SdkState.locationSource.requestTimestamp == 0L }
        locations.clear()
        scan(BUILDING_2_AP) { locations.any { it.isIndoor } }
    }

    /** Always on, the detector scans again 10 s after a detection: another building's scans move positioning there. */
    @Test
    fun alwaysOnDetectorScansAgainAfterDetecting() {
        start(alwaysOn = true)
        scan(BUILDING_2_AP) { locations.any { it.isIndoor } }
        scan(BUILDING_1_AP, 40.4168, -3.7038) { locations.last().run { isIndoor && buildingIdentifier == "1" } }
    }

    /** The model comes from the prefetched cache; a download that fails keeps it, unless none is stored. */
    @Test
    fun storedModelSurvivesFailedDownload() {
        val download = ModelApsDataSource(SdkState.buildingLoader)
        fun load(strategy: CacheStrategy) = sdk.result<Any?> {
            download.launch(block = DownloadAllBuildingsCoroutine(download, cacheStrategy(strategy), it))
        }
        sdk.result<String> { ZaltarenSdk.communicationManager().prefetchBuildings(emptyList(), NetworkOptionsHolder(), it) }
        awaitCacheWrites()
        sdk.server.stop()
        assertTrue(load(CacheStrategy.TIMED_CACHE).isSuccess)
        val stored = storedAps()
        assertEquals(listOf("1", "1", "1", "1", "2", "2"), stored.map { it.buildingId }.sorted())
        assertTrue(load(CacheStrategy.IGNORE_CACHE).isSuccess)
        assertEquals(stored, storedAps())
        offMainThread { SdkState.database.modelApsDao().deleteAll() }
        assertTrue(load(CacheStrategy.IGNORE_CACHE).isFailure)
    }

    companion object {
        /** 73588229205 and 73588229300, access points of buildings 1 and 2 in the model */
        const val BUILDING_1_AP = "00:11:22:33:44:55"
        const val BUILDING_2_AP = "00:11:22:33:44:b4"
        const val UNKNOWN_AP = "00:00:00:00:00:01"
    }
}
