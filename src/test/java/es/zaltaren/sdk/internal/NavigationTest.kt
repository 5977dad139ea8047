package es.zaltaren.sdk.internal

import android.os.Looper
import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.internal.DirectionsTest.Companion.point
import es.zaltaren.sdk.internal.DirectionsTest.Companion.request
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.model.directions.Indication.Action
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.model.location.Angle
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.model.navigation.NavigationProgress
import es.zaltaren.sdk.navigation.NavigationListener
import es.zaltaren.sdk.navigation.NavigationRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Navigation through ZaltarenSdk.navigationManager() along the sample building's route from
 * (6,10) on floor 11 to (30,5) on floor 12, up the stairs at (35,10). Locations come from the
 * location manager, as positioning hands them on (its own LocationListener side).
 */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val sdk = SdkRule()

    private val events = mutableListOf<String>()
    private val progress = mutableListOf<NavigationProgress>()

    @Before
    fun start() {
        ZaltarenSdk.navigationManager().addNavigationListener(object : NavigationListener {
            override fun onProgress(p: NavigationProgress, route: Route) { progress += p }
            override fun onDestinationReached(route: Route) { events += "reached" }
            override fun onDestinationReached() {}
            override fun onCancellation() { events += "cancelled" }
            override fun onUserOutsideRoute() { events += "outside" }
        })
        val navigation = NavigationRequest.fromMap(mapOf("indicationsInterval" to 0, "timeToFirstIndication" to 0))
        sdk.result<Route> {
            ZaltarenSdk.navigationManager().requestNavigationUpdates(navigation, request(6.0, 10.0, "11").to(point(30.0, 5.0, "12")).build(), it)
        }.getOrThrow()
        assertTrue(ZaltarenSdk.navigationManager().isRunning)
    }

    private fun walk(x: Double, y: Double, floor: String) {
        Thread.sleep(2) // indications are renewed once their interval (0 ms) has passed
        (ZaltarenSdk.locationManager() as LocationListener).onLocationChanged(location(x, y, floor))
        shadowOf(Looper.getMainLooper()).idle() // listeners are told on the main thread
    }

    @Test
    fun progressChangeFloorAndArrivalAcrossTwoFloors() {
        walk(12.0, 10.0, "11")
        assertEquals(Action.GO_AHEAD, progress.last().currentIndication.indicationType)
        assertEquals(8.0 + 15 + Math.sqrt(50.0), progress.last().distanceToGoal, 1e-6)
        assertEquals(Action.CHANGE_FLOOR, progress.last().nextIndication.indicationType)
        // Near the stairs the current indication is to go up one level.
        walk(33.0, 10.0, "11")
        val changeFloor = progress.last().currentIndication
        assertEquals(Action.CHANGE_FLOOR, changeFloor.indicationType)
        assertEquals(1, changeFloor.distanceToNextLevel)
        assertEquals(1, changeFloor.nextLevel)
        // While the floor changes, a location on another floor is held back: the last place repeats.
        walk(5.0, 10.0, "21")
        assertEquals(CartesianCoordinate(33.0, 10.0), progress.last().closestLocationInRoute.cartesianCoordinate)
        assertEquals(3, progress.size)
        walk(30.5, 5.5, "12")
        assertEquals(listOf("reached"), events)
        assertFalse(ZaltarenSdk.navigationManager().isRunning)
    }

    /** A location off the route on the floor being left keeps locations on other floors held back. */
    @Test
    fun offRouteLocationDuringFloorChangeKeepsOtherFloorsHeld() {
        walk(33.0, 10.0, "11")
        walk(20.0, 21.0, "11")
        walk(5.0, 10.0, "21")
        assertEquals(listOf("outside"), events)
    }

    @Test
    fun locationFarFromRouteIsOutOfRoute() {
        walk(20.0, 21.0, "11") // 11 m from the route, past the 10 m threshold
        assertEquals(listOf("outside"), events)
        walk(20.0, 19.0, "11")
        assertEquals(9.0, progress.single().distanceToClosestRoutePoint, 1e-6)
    }

    @Test
    fun removeUpdatesStopsNavigation() {
        ZaltarenSdk.navigationManager().removeUpdates()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("cancelled"), events)
        assertFalse(ZaltarenSdk.navigationManager().isRunning)
        walk(12.0, 10.0, "11")
        assertTrue(progress.isEmpty())
    }

    companion object {
        fun location(x: Double, y: Double, floor: String): Location =
            Location.Builder(System.currentTimeMillis(), "test", point(x, y, floor), 1f)
                .cartesianBearing(Angle.fromDegrees(90.0), Angle.fromDegrees(90.0)).build()
    }
}
