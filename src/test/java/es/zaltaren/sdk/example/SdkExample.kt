package es.zaltaren.sdk.example

import android.Manifest
import android.content.ComponentName
import android.os.Looper
import backend.BackendServer
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.internal.NetworkOptionsHolder
import es.zaltaren.sdk.location.ExternalLocation
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.location.internal.PositioningService
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.utils.Handler
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The SDK's example, run under Robolectric (README: `exec:exec@example`): the backend stand-in on a
 * free port, the SDK started against it with the sample credentials, and what it fetches printed.
 * Each step is one call an app makes; later steps go at the end of [run].
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    @Test
    fun run() {
        // 1. The backend stand-in, serving stubs/backend/data.
        val server = BackendServer(File("stubs/backend/data"), Files.createTempDirectory("uploads").toFile(), EMAIL, API_KEY)
        val url = server.start(0)
        println("Backend stand-in at $url")

        // 2. The SDK started as an app starts it: its server, its init, its account.
        ZaltarenSdk.setDashboardURL(url)
        ZaltarenSdk.init(RuntimeEnvironment.getApplication())
        ZaltarenSdk.setApiKey(EMAIL, API_KEY)

        // 3. The organization's buildings.
        val buildings = await<List<Building>> { ZaltarenSdk.communicationManager().fetchBuildings(NetworkOptionsHolder(), it) }
        println("Buildings fetched: ${buildings.size}")
        for (building in buildings) {
            println("  ${building.identifier} ${building.name}: ${building.floors.size} floor(s), center ${building.center}")
        }

        // 4. A route from the ground floor (11) to the first floor (12) of building 1, step by step.
        val route = await<Route?> {
            ZaltarenSdk.directionsManager().requestDirections(DirectionsRequest.Builder()
                .from(Point("1", "11", null, CartesianCoordinate(6.0, 10.0)))
                .to(Point("1", "12", null, CartesianCoordinate(30.0, 5.0))).build(), it)
        }!!
        println("Route: ${route.steps.size} steps, %.1f m".format(route.distance))
        for (step in route.steps) {
            println("  ${step.id}. floor ${step.from.floorIdentifier} (${step.from.cartesianCoordinate.x}, ${step.from.cartesianCoordinate.y})" +
                " -> floor ${step.to.floorIdentifier} (${step.to.cartesianCoordinate.x}, ${step.to.cartesianCoordinate.y}): %.1f m".format(step.distance))
        }

        // 5. Positioning in building 1, from a location the app gives (an app has the user grant the
        //    permissions; under Robolectric they are granted here and the PositioningService bound).
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PositioningService::class.java),
            Robolectric.setupService(PositioningService::class.java).onBind(null))
        val building = buildings.first { it.identifier == "1" }
        val location = await<Location> { handler ->
            ZaltarenSdk.locationManager().requestLocationUpdates(LocationRequest.Builder().buildingIdentifier(building.identifier).build(),
                object : LocationListener {
                    override fun onLocationChanged(location: Location) = handler.onSuccess(location)
                    override fun onStatusChanged(status: LocationStatus) = println("Positioning status: $status")
                    override fun onError(error: Error) = handler.onFailure(error)
                })
            ZaltarenSdk.locationManager().addExternalLocation(ExternalLocation(building.floors[0].identifier, building.center))
        }
        println("First location: floor ${location.floorIdentifier}, ${location.coordinate}, ${location.cartesianCoordinate}")
        ZaltarenSdk.locationManager().removeUpdates()

        server.stop()
    }

    /** Runs the main looper until the handler given to [call] has its result; a failure is thrown. */
    private fun <T> await(call: (Handler<T>) -> Unit): T {
        var outcome: Result<T>? = null
        call(object : Handler<T> {
            override fun onSuccess(value: T) { outcome = Result.success(value) }
            override fun onFailure(error: Error) { outcome = Result.failure(IllegalStateException("${error.code} ${error.message}")) }
        })
        val end = System.currentTimeMillis() + 30_000
        while (outcome == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        return (outcome ?: Result.failure(IllegalStateException("no answer in 30 s"))).getOrThrow()
    }

    companion object {
        const val EMAIL = "sample@example.com"
        const val API_KEY = "sample-api-key"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(SdkExample::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
