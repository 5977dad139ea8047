/*
 * Runs global positioning, which switches between outdoor and indoor, while the rule feeds
 * simulated GPS fixes. awaitAt sends the fix again on every poll until its condition holds.
 * awaitOutdoor clears the recorded locations and waits for an outdoor one at the requested
 * latitude. The tests cover moving from outdoor to indoor and back, stopping and restarting, and
 * outdoor filtering. The last test turns on the open-sky detector after prefetching building 1.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.RecordingLocationListener
import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.location.OutdoorLocationOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Global (outdoor and indoor) positioning through ZaltarenSdk.locationManager(), fed GPS fixes. */
@RunWith(RobolectricTestRunner::class)
class GlobalPositioningTest {
    @get:Rule val sdk = SdkRule()

    private val listener = RecordingLocationListener()
    private val locations = listener.locations
    private val statuses = listener.statuses

    @Before
    fun bindService() = sdk.bindPositioningService()

    /**
     * The open-sky detector is off by default, so only the fixes decide between indoor and
     * outdoor.
     */
    private fun start(options: OutdoorLocationOptions.Builder = OutdoorLocationOptions.Builder()) =
        ZaltarenSdk.locationManager().requestLocationUpdates(LocationRequest.Builder().useGlobalLocation(true).useGps(true)
            .outdoorLocationOptions(options.enableOpenSkyDetector(false).build()).build(), listener)

    /** Feeds a GPS fix while waiting until [done]. */
    private fun awaitAt(latitude: Double, longitude: Double, accuracy: Float = 5f, done: () -> Boolean) {
        // The fix is simulated again inside the wait, so positioning keeps getting it until done()
        // holds.
        sdk.awaitUntil(30) {
            sdk.simulateGpsFix(latitude, longitude, accuracy)
            done()
        }
    }

    private fun awaitOutdoor(latitude: Double = FAR_LAT, longitude: Double = FAR_LNG) {
        locations.clear()
        // The latitude must match within 1e-6, so a location left over from an earlier fix does
        // not count.
        awaitAt(latitude, longitude) { locations.any { it.isOutdoor && Math.abs(it.coordinate.latitude - latitude) < 1e-6 } }
    }

    @Test
    fun fixByBuildingStartsIndoorThenLostIndoorGoesBackOutdoor() {
        start()
        // A fix at building 1's centre must turn positioning indoor.
        awaitAt(BUILDING_LAT, BUILDING_LNG) { locations.any { it.isIndoor } }
        val indoor = locations.first { it.isIndoor }
        // Positioning goes indoor in building 1, on floor 11.
        assertEquals("1" to "11", indoor.buildingIdentifier to indoor.floorIdentifier)
        awaitOutdoor()
    }

    /** A fix far from every building gives an outdoor location; after a stop, a second start gives one again. */
    @Test
    fun farFixGivesOutdoorLocationThenStopAndSecondStartWork() {
        start()
        awaitOutdoor()
        // Waits for STOPPED, so the second start does not overlap the first.
        ZaltarenSdk.locationManager().removeUpdates(listener)
        sdk.awaitUntil { LocationStatus.STOPPED in statuses }
        start()
        // A latitude 0.01 away makes the awaited location one that only the new start can give.
        awaitOutdoor(FAR_LAT + 0.01)
    }

    /** A fix less accurate than the minimum is no outdoor position; with outdoor positions off, none is. */
    @Test
    fun outdoorOptionsFilterFixes() {
        start(OutdoorLocationOptions.Builder().minimumOutdoorLocationAccuracy(20))
        // An accuracy of 50 does not meet the 20 minimum, so the status comes with no location.
        awaitAt(FAR_LAT, FAR_LNG, accuracy = 50f) { LocationStatus.GLOBAL_LOCATION_NOT_FOUND in statuses }
        assertTrue(locations.isEmpty())
        // The default accuracy of 5 passes the filter.
        awaitOutdoor()
        ZaltarenSdk.locationManager().removeUpdates(listener)
        statuses.clear()
        locations.clear()
        // Statuses and locations were cleared, so what follows belongs to this start only.
        start(OutdoorLocationOptions.Builder().enableOutdoorPositions(false))
        awaitAt(FAR_LAT, FAR_LNG) { LocationStatus.GLOBAL_LOCATION_NOT_FOUND in statuses }
        assertTrue(locations.isEmpty())
        // With outdoor positions off, the far fix gives nothing, but a fix by the building still
        // gives an indoor location.
        awaitAt(BUILDING_LAT, BUILDING_LNG) { locations.any { it.isIndoor } }
    }

    /** The detected building's outdoor thresholds (its model prefetched) reach the open-sky detector: with no satellite signal it turns indoor. */
    @Test
    fun openSkyDetectorTakesDetectedBuildingsThresholds() {
        // The prefetch stores the building model on disk before positioning starts.
        sdk.result<String> { ZaltarenSdk.communicationManager().prefetchBuildings(listOf("1"), NetworkOptionsHolder(), it) }.getOrThrow()
        ZaltarenSdk.locationManager().requestLocationUpdates(LocationRequest.Builder().useGlobalLocation(true).useGps(true)
            .outdoorLocationOptions(OutdoorLocationOptions.Builder().enableOpenSkyDetector(true).build()).build(), listener)
        awaitAt(BUILDING_LAT, BUILDING_LNG) { locations.any { it.isIndoor } }
    }

    companion object {
        /**
         * A point far from building 1.
         */
        const val FAR_LAT = 40.0
        const val FAR_LNG = -3.0
        /**
         * Building 1's centre.
         */
        const val BUILDING_LAT = 40.4168
        const val BUILDING_LNG = -3.7038
    }
}
