/*
 * Runs indoor positioning in building 1 through the location manager, with positions usually given
 * as external locations. A RecordingLocationListener collects locations, statuses and errors. The
 * service is bound without permissions, so each test grants what it needs, and one test grants
 * nothing to get the permission errors. Tests stop positioning and wait for STOPPED, so no run
 * carries over. Other tests cover the location filter, stopping early, rebinding, validator
 * errors, parameter updates, Bluetooth, the notification's stop action and the locations cache.
 */
package es.zaltaren.sdk.internal

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import android.os.SystemClock
import es.zaltaren.sdk.RecordingLocationListener
import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.ExternalLocation
import es.zaltaren.sdk.location.ForegroundServiceNotificationOptions
import es.zaltaren.sdk.location.LocationParametersUpdate
import es.zaltaren.sdk.location.LocationParametersUpdateListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.location.internal.PositioningService
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.offMainThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Indoor positioning through ZaltarenSdk.locationManager(), in the PositioningService the manager binds. */
@RunWith(RobolectricTestRunner::class)
class IndoorPositioningTest {
    @get:Rule val sdk = SdkRule()

    /**
     * The listener's lists are shared by reference, so tests read and clear them directly.
     */
    private val listener = RecordingLocationListener()
    private val locations = listener.locations
    private val statuses = listener.statuses
    private val errors = listener.errors
    /**
     * A getter, so each use looks up the location manager again.
     */
    private val manager get() = ZaltarenSdk.locationManager()

    /**
     * grant = false lets missingPermissionGivesItsError start with no permissions.
     */
    @Before
    fun bindService() = sdk.bindPositioningService(grant = false)

    /**
     * Returns the builder, so each test adds its own options before build().
     */
    private fun request(building: String = "1") = LocationRequest.Builder().buildingIdentifier(building)
        .useWifi(true).useBle(false).useForegroundService(false)

    private fun stop() {
        manager.removeUpdates()
        // Waits for STOPPED as the last status, not just any STOPPED, so an earlier stop does not
        // end the wait.
        sdk.awaitUntil { statuses.last() == LocationStatus.STOPPED }
    }

    @Test
    fun startGivesLocationOfExternalLocationThenStops() {
        sdk.grantPermissions()
        manager.requestLocationUpdates(request().build(), listener)
        manager.addExternalLocation(ExternalLocation("12", Coordinate(40.4168, -3.7038)))
        sdk.awaitUntil { locations.isNotEmpty() }
        // List minus an element drops only its first AUTO_ENABLE_BLE_FORBIDDEN, leaving the three
        // start statuses in order.
        assertEquals(listOf(LocationStatus.STARTING, LocationStatus.PREPARING_POSITIONING_MODEL, LocationStatus.STARTED),
            statuses - LocationStatus.AUTO_ENABLE_BLE_FORBIDDEN)
        with(locations[0]) {
            assertEquals("1" to "12", buildingIdentifier to floorIdentifier)
            // The building's centre gives (20, 10), half of its 40 × 20 size.
            assertEquals(20.0, cartesianCoordinate.x, 0.01)
            assertEquals(10.0, cartesianCoordinate.y, 0.01)
        }
        stop()
        assertTrue(errors.isEmpty())
    }

    /** Locations reach the app no sooner than the interval, and only on a move or a floor change. */
    @Test
    fun listenerGetsLocationsByTimeDistanceAndFloor() {
        sdk.grantPermissions()
        // A 3000 ms interval and a 5 m smallest displacement.
        manager.requestLocationUpdates(request().interval(3000).smallestDisplacement(5f).build(), listener)
        manager.addExternalLocation(ExternalLocation("11", Coordinate(40.4168, -3.7038)))
        sdk.awaitUntil { locations.isNotEmpty() }
        // The same coordinate on floor 12: there is no move, so only the floor change can deliver
        // this location.
        manager.addExternalLocation(ExternalLocation("12", Coordinate(40.4168, -3.7038)))
        sdk.awaitUntil { locations.size == 2 }
        assertEquals("12", locations[1].floorIdentifier)
        // The second location came at least one interval after the first.
        assertTrue(locations[1].time - locations[0].time >= 3000)
        // Four more seconds of uptime with no move and no floor change: no third location may
        // arrive.
        val later = SystemClock.uptimeMillis() + 4000
        sdk.awaitUntil { SystemClock.uptimeMillis() > later }
        assertEquals(2, locations.size)
        stop()
    }

    /** A stop while the remote configuration comes, or while the request waits out its delay, starts nothing. */
    @Test
    fun stopBeforeStartRunsStartsNothing() {
        sdk.grantPermissions()
        // Turning on the remote configuration makes the start fetch it first.
        ZaltarenSdk.configuration().isUseRemoteConfig = true
        manager.requestLocationUpdates(request().build(), listener)
        // Lets 500 ms of main-looper time run, so the start is waiting on that fetch when the stop
        // comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the start asks for the configuration
        stop()
        // The fetched configuration is stored after the stop, so the start had its chance to go
        // on.
        sdk.awaitUntil { offMainThread { SdkState.configurationStore().getConfiguration(SdkRule.EMAIL) } != null }
        // Calls the location source directly and stops it at once.
        SdkState.locationSource.requestLocationUpdates(request().useGps(false).build(), listener, true, 1L, false)
        SdkState.locationSource.stop()
        val later = SystemClock.uptimeMillis() + 1500
        sdk.awaitUntil { SystemClock.uptimeMillis() > later }
        assertFalse(manager.isRunning)
        // A request timestamp of 0 shows that no request was left running.
        assertEquals(0L, SdkState.locationSource.requestTimestamp) // no request runs
    }

    /** After the system drops the service, a new request binds it again and starts. */
    @Test
    fun newRequestAfterServiceDisconnectStarts() {
        sdk.grantPermissions()
        manager.requestLocationUpdates(request().build(), listener)
        sdk.awaitUntil { LocationStatus.STARTED in statuses }
        // Takes the only bound connection and tells it the service was lost, as the system would.
        shadowOf(sdk.app).boundServiceConnections.single()
            .onServiceDisconnected(ComponentName(sdk.app, PositioningService::class.java))
        // A different interval makes this a new request, not a repeat of the first.
        manager.requestLocationUpdates(request().interval(2000).build(), listener)
        sdk.awaitUntil { statuses.count { it == LocationStatus.STARTED } == 2 }
        stop()
    }

    /** Each validator's refusal reaches the listener after STOPPED, and nothing starts. */
    @Test
    fun missingPermissionGivesItsError() {
        // With no permission granted, the validator refuses with 8001.
        manager.requestLocationUpdates(request().build(), listener)
        sdk.awaitUntil { errors.isNotEmpty() }
        assertEquals(8001, errors[0].code)
        // Coarse location alone is not enough for a BLE request, which gives 8012.
        sdk.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        manager.requestLocationUpdates(request().useBle(true).build(), listener)
        sdk.awaitUntil { errors.size == 2 }
        assertEquals(8012, errors[1].code)
        assertEquals(LocationStatus.STOPPED, statuses.last())
        assertFalse(LocationStatus.STARTED in statuses)
    }

    @Test
    fun buildingWithoutModelGives8003AndUnknownOne8006() {
        // Writes a model file for building 2 whose url is empty. The request for building 2 then
        // gives 8003.
        File(sdk.uploads, "buildings/2/model.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"building_id": "2", "name": "building-2", "url": ""}""")
        sdk.grantPermissions()
        manager.requestLocationUpdates(request("2").build(), listener)
        sdk.awaitUntil { errors.isNotEmpty() }
        assertEquals(8003, errors[0].code)
        // Building 9 is not known, which gives 8006.
        manager.requestLocationUpdates(request("9").build(), listener)
        sdk.awaitUntil { errors.size == 2 }
        assertEquals(8006, errors[1].code)
        assertEquals(LocationStatus.STOPPED, statuses.last())
    }

    /** The engine answers a route update; updates that can't apply are refused before it. */
    @Test
    fun parameterUpdateIsAppliedAndAnswered() {
        val answers = mutableListOf<Any>()
        val updateListener = object : LocationParametersUpdateListener {
            override fun onApplied(update: LocationParametersUpdate) { answers += update }
            override fun onError(error: Error) { answers += error.code }
        }
        // Each update is limited to a route holding one point at (x, 10) on floor 11, with route
        // id 7 by default.
        fun update(x: Double, routeId: Int = 7) = LocationParametersUpdate.Builder().buildingIdentifier("1")
            .locationDelimitedByRoute(true).routeId(routeId)
            .addRoutePoints(listOf(Point("1", "11", Coordinate(40.4168, -3.7038), CartesianCoordinate(x, 10.0)))).build()
        // Sent before positioning runs; the answer list below shows it gets code 1.
        manager.updateLocationParameters(update(20.0), updateListener)
        sdk.grantPermissions()
        manager.requestLocationUpdates(request().build(), listener)
        sdk.awaitUntil { LocationStatus.STARTED in statuses }
        // Route id 0 and a point at x = 50 are each refused with 2.
        manager.updateLocationParameters(update(20.0, routeId = 0), updateListener)
        manager.updateLocationParameters(update(50.0), updateListener)
        sdk.awaitUntil { answers.size == 3 }
        val applied = update(20.0)
        // An update that applies is answered with the same object.
        manager.updateLocationParameters(applied, updateListener)
        sdk.awaitUntil { answers.size == 4 }
        val follow = LocationParametersUpdate.Builder().devicesToFollow(listOf("42")).build()
        manager.updateLocationParameters(follow, updateListener)
        // Following device 42 applies, while a1 is refused with 2.
        manager.updateLocationParameters(LocationParametersUpdate.Builder().devicesToFollow(listOf("a1")).build(), updateListener)
        assertEquals(listOf<Any>(1, 2, 2, applied, follow, 2), answers)
        stop()
    }

    /** The same request again changes nothing: no new statuses, and a parameter update gets one answer. */
    @Test
    fun sameRequestAgainChangesNothing() {
        sdk.grantPermissions()
        val request = request().build()
        manager.requestLocationUpdates(request, listener)
        sdk.awaitUntil { LocationStatus.STARTED in statuses }
        // Copies the statuses, since the list keeps growing.
        val before = statuses.toList()
        // The very same request object is sent again.
        manager.requestLocationUpdates(request, listener)
        val answers = mutableListOf<LocationParametersUpdate>()
        manager.updateLocationParameters(LocationParametersUpdate.Builder().routeId(3).build(), object : LocationParametersUpdateListener {
            override fun onApplied(update: LocationParametersUpdate) { answers += update }
            override fun onError(error: Error) {}
        })
        sdk.awaitUntil { answers.isNotEmpty() }
        val later = SystemClock.uptimeMillis() + 3000
        // Three seconds to let any extra status or answer appear.
        sdk.awaitUntil { SystemClock.uptimeMillis() > later }
        assertEquals(1, answers.size)
        val engine = setOf(LocationStatus.USER_NOT_IN_BUILDING) // the engine's, while no location is given
        // Minus a set removes every USER_NOT_IN_BUILDING from both sides, so only the other
        // statuses are compared.
        assertEquals(before - engine, statuses - engine)
        stop()
    }

    /** Bluetooth switched off while positioning with BLE: a status, or 8013 when nothing else can position. */
    @Test
    fun bluetoothSwitchedOffIsReported() {
        sdk.grantPermissions()
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // Switches the shadow adapter off and broadcasts the state change the service listens for.
        fun switchOff() {
            adapter.setEnabled(false)
            sdk.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        }
        adapter.setEnabled(true)
        manager.requestLocationUpdates(request().useBle(true).build(), listener)
        sdk.awaitUntil { LocationStatus.STARTED in statuses }
        switchOff()
        // WiFi still positions, so turning Bluetooth off only gives a status.
        sdk.awaitUntil { LocationStatus.BLE_SENSOR_DISABLED_BY_USER in statuses }
        stop()
        adapter.setEnabled(true)
        // BLE alone, so turning it off leaves nothing to position with, which gives 8013.
        manager.requestLocationUpdates(request().useWifi(false).useGps(false).useBle(true).build(), listener)
        sdk.awaitUntil { statuses.last() == LocationStatus.STARTED }
        switchOff()
        sdk.awaitUntil { errors.isNotEmpty() }
        assertEquals(8013, errors[0].code)
    }

    @Test
    fun notificationStopActionStopsPositioning() {
        sdk.grantPermissions()
        manager.requestLocationUpdates(request().useForegroundService(true)
            .foregroundServiceNotificationOptions(ForegroundServiceNotificationOptions.Builder().showStopAction(true).build()).build(), listener)
        sdk.awaitUntil { LocationStatus.STARTED in statuses }
        // Takes the intent the manager started the service with and builds the service from it, to
        // read the service's notification.
        val started = shadowOf(sdk.app).nextStartedService
        val service = Robolectric.buildService(PositioningService::class.java, started).create().startCommand(0, 1).get()
        val info = sdk.app.packageManager.getServiceInfo(ComponentName(sdk.app, PositioningService::class.java), 0)
        // The manifest declares the service with the location foreground type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, info.foregroundServiceType)
        val notification = shadowOf(service).lastForegroundNotification
        // Sending the first action's intent must stop positioning.
        notification.actions[0].actionIntent.send()
        sdk.awaitUntil { statuses.last() == LocationStatus.STOPPED }
    }

    /** A ground truth places the user; a later request that asks for the cache starts there. */
    @Test
    fun groundTruthThenCachedLocationForNextRequest() {
        sdk.grantPermissions()
        manager.requestLocationUpdates(request().build(), listener)
        sdk.awaitUntil { LocationStatus.STARTED in statuses }
        // A ground truth on floor 12 is accepted while positioning runs.
        assertTrue(manager.sendGroundTruth(40.41685f, -3.7037f, 12))
        sdk.awaitUntil { locations.isNotEmpty() }
        val truth = locations[0].position
        assertEquals("12", truth.floorIdentifier)
        assertEquals(-3.7037, truth.coordinate.longitude, 1e-5)
        stop()
        // After the stop, a ground truth is refused.
        assertFalse(manager.sendGroundTruth(40.4168f, -3.7038f, 11))
        locations.clear()
        // With the locations cache on, the first location starts from the stored ground truth, on
        // its floor and at its x.
        manager.requestLocationUpdates(request().useLocationsCache(true).build(), listener)
        sdk.awaitUntil { locations.isNotEmpty() }
        assertEquals(truth.floorIdentifier, locations[0].floorIdentifier)
        assertEquals(truth.cartesianCoordinate.x, locations[0].cartesianCoordinate.x, 0.01)
        stop()
    }
}
