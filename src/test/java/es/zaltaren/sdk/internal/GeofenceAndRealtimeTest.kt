/*
 * Starts indoor positioning in building 1 from WiFi alone and moves the user by external
 * locations. It checks the geofence callbacks and the realtime positions the server receives. A
 * RecordingLocationListener collects locations and statuses, and a GeofenceListener appends each
 * callback to events as text. walk waits on a condition, while stay just lets real time pass so
 * the periodic geofence checks can run.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.RecordingLocationListener
import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.location.ExternalLocation
import es.zaltaren.sdk.location.GeofenceListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationRequest.RealtimeUpdateInterval
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.offMainThread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Geofence entries and exits, and the realtime upload, while indoor positioning runs in building 1. */
@RunWith(RobolectricTestRunner::class)
class GeofenceAndRealtimeTest {
    @get:Rule val sdk = SdkRule()

    private val listener = RecordingLocationListener()
    private val locations = listener.locations
    private val statuses = listener.statuses
    /**
     * Each entry reads like "enter [g11]", so one comparison checks both the order and the ids.
     */
    private val events = mutableListOf<String>()
    private val geofenceListener = object : GeofenceListener {
        override fun onEnteredGeofences(geofences: List<Geofence>) { events += "enter " + geofences.map { it.identifier } }
        override fun onExitedGeofences(geofences: List<Geofence>) { events += "exit " + geofences.map { it.identifier } }
    }

    /**
     * Binds the positioning service before each test, with the rule's default permission handling.
     */
    @Before
    fun bindService() = sdk.bindPositioningService()

    /**
     * WiFi only, with a 1000 ms interval. Realtime upload is off unless a test asks for it.
     */
    private fun start(realtime: RealtimeUpdateInterval = RealtimeUpdateInterval.NEVER) =
        ZaltarenSdk.locationManager().requestLocationUpdates(LocationRequest.Builder().buildingIdentifier("1")
            .useWifi(true).useBle(false).useGps(false).useForegroundService(false).interval(1000)
            .realtimeUpdateInterval(realtime).build(), listener)

    /** Walks to the point and waits until [done]. */
    private fun walk(floor: String, longitude: Double, done: () -> Boolean) {
        // Each point lies at latitude 40.4168, so only the floor and the longitude vary.
        ZaltarenSdk.locationManager().addExternalLocation(ExternalLocation(floor, Coordinate(40.4168, longitude)))
        sdk.awaitUntil(done = done)
    }

    /** Stays where the last walk went for [millis] of real time, by which the geofence checks go. */
    private fun stay(millis: Long) {
        // Uses wall-clock time, since the geofence checks run on real time.
        val end = System.currentTimeMillis() + millis
        sdk.awaitUntil { System.currentTimeMillis() > end }
    }

    @Test
    fun walkingIntoAndOutOfGeofenceGivesEnterThenExit() {
        ZaltarenSdk.locationManager().setGeofenceListener(geofenceListener)
        start()
        // Waits for the first event after going in, then for a second one after going out.
        walk("11", IN_LOBBY) { events.isNotEmpty() }
        walk("11", OUT_OF_LOBBY) { events.size > 1 }
        assertEquals(listOf("enter [g11]", "exit [g11]"), events)
    }

    /** A floor change before any entry is recorded: staying in the lobby then gives no exit. */
    @Test
    fun floorChangeThenStayingInsideGivesOneEntry() {
        ZaltarenSdk.locationManager().setGeofenceListener(geofenceListener)
        start()
        // Starts on floor 12 and waits only for a location, so nothing about geofences has been
        // recorded yet.
        walk("12", IN_LOBBY) { locations.isNotEmpty() }
        stay(2000)
        walk("11", IN_LOBBY) { events.isNotEmpty() }
        // Stays 2.5 s after the entry, long enough for a wrong exit to show up before the
        // assertion.
        stay(2500)
        assertEquals(listOf("enter [g11]"), events)
    }

    @Test
    fun geofencesThatCannotLoadGiveNotAvailable() {
        start()
        walk("11", IN_LOBBY) { locations.isNotEmpty() }
        // The server goes down after positioning has started. Setting the listener afterwards
        // makes the geofences load when they can no longer be fetched.
        sdk.server.stop()
        ZaltarenSdk.locationManager().setGeofenceListener(geofenceListener)
        sdk.awaitUntil { LocationStatus.GEOFENCES_NOT_AVAILABLE in statuses }
    }

    @Test
    fun realtimeLocationsReachServerInBatchAndSentRowsGo() {
        // REALTIME makes positions go to the server while the user moves.
        start(RealtimeUpdateInterval.REALTIME)
        val upload = File(sdk.uploads, "realtime/positions.json")
        // The server writes each upload as one JSON line in this file, and the walk waits until
        // the file exists.
        walk("11", IN_LOBBY) { upload.isFile }
        val batch = JSONObject(upload.readLines().first())
        val position = batch.getJSONArray("indoor_position").getJSONObject(0)
        assertEquals(listOf("1", "11", ZaltarenSdk.getDeviceID().toString()),
            listOf(position.getString("building_id"), position.getString("level_id"), position.getString("device_id")))
        assertEquals(40.4168, position.getDouble("lat"), 1e-5)
        assertEquals(IN_LOBBY, position.getDouble("lng"), 1e-5)
        // getDouble throws when a field is missing or not a number, so this loop only checks that
        // each field is there.
        for (field in listOf("timestamp", "accuracy", "yaw", "x", "y")) position.getDouble(field)
        val session = position.getLong("timestamp_session")
        // Timestamps of every position sent, across all batch lines.
        val sent = upload.readLines().flatMap { line -> JSONObject(line).getJSONArray("indoor_position").let { array ->
            (0 until array.length()).map { array.getJSONObject(it).getLong("timestamp") } } }
        sdk.awaitUntil {
            // Runs the database query off the main thread.
            val stored = offMainThread { SdkState.database.realtimeDao().getRealtimeBySession(SdkRule.EMAIL, session)
                .map { it.realtimePosition.timestamp } }
            // Passes once no stored row of the session has a timestamp that was sent, meaning sent
            // rows are deleted.
            stored.none { it in sent }
        }
    }

    companion object {
        /**
         * Two longitudes at the same latitude: one inside the lobby geofence and one just outside
         * it.
         */
        const val IN_LOBBY = -3.7039
        const val OUT_OF_LOBBY = -3.7037
    }
}
