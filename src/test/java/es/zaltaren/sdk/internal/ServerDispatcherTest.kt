/*
 * Runs a positioning session in building 1 with only GPS on and reads what reaches a
 * RecordingLocationListener. Each test binds the positioning service first, requests updates with
 * request() and ends with removeUpdates. awaitWithFix sends a fresh GPS fix on every poll of
 * awaitUntil, so the session keeps getting input until the condition holds. The tests cover a fix
 * inside the building, an external location given by the app, and a fix outside the building.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.RecordingLocationListener
import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.location.ExternalLocation
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.model.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The engine's answers, as the session's ServerDispatcher turns them into locations: the engine
 * stand-in answers from the device's fixes, the dispatcher polls the app's external locations.
 */
@RunWith(RobolectricTestRunner::class)
class ServerDispatcherTest {
    @get:Rule val sdk = SdkRule()

    private val listener = RecordingLocationListener()
    private val locations = listener.locations
    private val statuses = listener.statuses

    @Before
    fun start() = sdk.bindPositioningService()

    /**
     * With Wi-Fi and BLE off and GPS on, the simulated fixes are the session's sensor input, and
     * no foreground service is started.
     */
    private fun request() = LocationRequest.Builder().buildingIdentifier("1").useWifi(false).useBle(false).useGps(true)
        .useForegroundService(false).build()

    /** Feeds the device's fix until [done]. */
    private fun awaitWithFix(latitude: Double, longitude: Double, bearing: Float?, done: () -> Boolean) {
        sdk.awaitUntil {
            // Sent inside the condition so the fix repeats on every poll. Its 4 m accuracy is read
            // back by the first test as the location's accuracy.
            sdk.simulateGpsFix(latitude, longitude, 4f, bearing)
            done()
        }
    }

    /** A fix at the building's center, heading 30°: a converged pose on the lowest floor. */
    @Test
    fun engineResponseBecomesLocation() {
        ZaltarenSdk.locationManager().requestLocationUpdates(request(), listener)
        awaitWithFix(40.4168, -3.7038, 30f) { locations.isNotEmpty() }
        with(locations[0]) {
            assertEquals(listOf("1", "11", "ZALTAREN_PROVIDER"), listOf(buildingIdentifier, floorIdentifier, provider))
            assertEquals(20.0, cartesianCoordinate.x, 0.01)
            assertEquals(10.0, cartesianCoordinate.y, 0.01)
            assertEquals(40.4168, coordinate.latitude, 1e-6)
            assertEquals(-3.7038, coordinate.longitude, 1e-6)
            assertEquals(4f, accuracy)
            assertEquals(30.0, bearing.degrees(), 1e-3)
            // The fix's bearing of 30 degrees comes back as 120 in the building's own axes, 90
            // degrees apart for this building.
            assertEquals(120.0, cartesianBearing.degrees(), 1e-3)
            assertEquals(Location.Quality.HIGH to Location.Quality.HIGH, quality to bearingQuality)
        }
        locations.clear()
        // Once the fix has no bearing, the next location's bearing quality drops to LOW.
        awaitWithFix(40.4168, -3.7038, null) { locations.isNotEmpty() }
        assertEquals(Location.Quality.LOW, locations[0].bearingQuality)
        ZaltarenSdk.locationManager().removeUpdates()
    }

    /** The session's stop also clears the listeners of the external location store. */
    @Test
    fun externalLocationBecomesLocation() {
        // Turned on before the request so that the session takes the app's external locations into
        // account.
        ZaltarenSdk.configuration().setUseExternalLocations(true)
        // A listener is added to the store so that the check at the end shows that the session's
        // stop emptied the list.
        val store = ExternalLocationManager.getInstance().listeners.apply {
            add(object : ExternalLocationManager.ExternalLocationListener { override fun onExternalLocation(externalLocation: ExternalLocation) {} })
        }
        ZaltarenSdk.locationManager().requestLocationUpdates(request(), listener)
        ZaltarenSdk.locationManager().addExternalLocation(ExternalLocation("12", Coordinate(40.41685, -3.7037)))
        sdk.awaitUntil { locations.isNotEmpty() }
        with(locations[0]) {
            assertEquals(listOf("1", "12", "INPHONE"), listOf(buildingIdentifier, floorIdentifier, provider))
            assertEquals(Coordinate(40.41685, -3.7037), coordinate)
            assertEquals(0f, accuracy)
        }
        ZaltarenSdk.locationManager().removeUpdates()
        assertTrue(store.isEmpty())
    }

    @Test
    fun fixOutsideBuildingGivesNoIndoorLocation() {
        ZaltarenSdk.locationManager().requestLocationUpdates(request(), listener)
        awaitWithFix(40.0, -3.0, null) { LocationStatus.USER_NOT_IN_BUILDING in statuses }
        // The second wait keeps sending the outside fix until the status has been reported three
        // times. Repeated fixes therefore give repeated statuses and still no location.
        awaitWithFix(40.0, -3.0, null) { statuses.count { it == LocationStatus.USER_NOT_IN_BUILDING } == 3 }
        assertTrue(locations.isEmpty())
        ZaltarenSdk.locationManager().removeUpdates()
    }
}
