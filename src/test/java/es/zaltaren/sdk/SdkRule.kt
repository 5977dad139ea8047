package es.zaltaren.sdk

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager as AndroidLocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Looper
import android.os.SystemClock
import backend.BackendServer
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.internal.ExternalLocationManager
import es.zaltaren.sdk.internal.NetworkOptionsHolder
import es.zaltaren.sdk.internal.RoomConstants
import es.zaltaren.sdk.internal.SdkState
import es.zaltaren.sdk.internal.db.SdkDatabase
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.location.internal.PositioningService
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.utils.Handler
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Each test: the backend stand-in on a free port, serving stubs/backend/data, and the SDK started
 * anew against it as an app starts it (init, dashboard URL, API key). The SDK keeps its state in
 * statics, which outlive a Robolectric test, so its "started" mark, database and
 * the app's last external location are dropped first.
 */
class SdkRule(private val signIn: Boolean = true) : ExternalResource() {

    lateinit var server: BackendServer
    lateinit var uploads: File
    lateinit var url: String
    val app: Application get() = RuntimeEnvironment.getApplication()

    override fun before() {
        uploads = Files.createTempDirectory("uploads").toFile()
        server = BackendServer(File("stubs/backend/data"), uploads, EMAIL, API_KEY)
        url = server.start(0)
        ZaltarenSdk::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        SdkDatabase.instance?.close()
        SdkDatabase.instance = null
        ExternalLocationManager.instance = null
        ZaltarenSdk.setDashboardURL(url)
        ZaltarenSdk.init(app)
        if (signIn) ZaltarenSdk.setApiKey(EMAIL, API_KEY)
    }

    override fun after() {
        server.stop()
        SdkState.database.close()
    }

    /** Runs the main looper and waits for background threads until [done] holds. */
    fun awaitUntil(seconds: Long = 10, done: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!done()) {
            if (System.nanoTime() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Grants the app [permissions], by default those positioning asks for. */
    fun grantPermissions(vararg permissions: String = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)) = shadowOf(app).grantPermissions(*permissions)

    /** Binds the positioning service as Android would, with the permissions positioning asks for when [grant]. */
    fun bindPositioningService(grant: Boolean = true) {
        if (grant) grantPermissions()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PositioningService::class.java),
            Robolectric.setupService(PositioningService::class.java).onBind(null))
    }

    /** The device's GPS gives a fix at [latitude], [longitude] (with [bearing] if given). */
    fun simulateGpsFix(latitude: Double, longitude: Double, accuracy: Float = 5f, bearing: Float? = null) =
        shadowOf(app.getSystemService(AndroidLocationManager::class.java)).simulateLocation(
            android.location.Location(AndroidLocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy
                bearing?.let { this.bearing = it }
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })

    /** The device's Wi-Fi scan finds the access point [bssid]. */
    fun scanWifi(bssid: String) {
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(ScanResult().apply {
            BSSID = bssid; level = -50; timestamp = SystemClock.elapsedRealtime() * 1000
        }))
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    /** The POIs stored for [building], read off the main thread. */
    internal fun storedPois(building: String = "1") = offMainThread {
        SdkState.indoorPoisWithCategoriesDao().findByBuilding(RoomConstants.accountIdentifier, building)
    }

    /** A handler that keeps its result, and the result once it came. */
    fun <T> result(call: (Handler<T>) -> Unit): Result<T> {
        var outcome: Result<T>? = null
        call(object : Handler<T> {
            override fun onSuccess(value: T) { outcome = Result.success(value) }
            override fun onFailure(error: Error) { outcome = Result.failure(SdkError(error)) }
        })
        awaitUntil { outcome != null }
        return outcome!!
    }

    class SdkError(val error: Error) : Exception("${error.code} ${error.message}")

    companion object {
        const val EMAIL = "sample@example.com"
        const val API_KEY = "sample-api-key"
    }
}

/** Runs [block] off the main thread, as Room requires, and returns its result. */
fun <T> offMainThread(block: () -> T): T =
    Executors.newSingleThreadExecutor().let { try { it.submit<T>(block).get() } finally { it.shutdown() } }

/** The default network options with the cache [strategy]. */
internal fun cacheStrategy(strategy: CacheStrategy) =
    NetworkOptionsHolder().applyOptions(NetworkOptionsImpl.Builder().setCacheStrategy(strategy).build())

/** The SDK error a failed result carries. */
val Result<*>.sdkError: Error get() = (exceptionOrNull() as SdkRule.SdkError).error

/** Cache writes run on AsyncTask's serial executor: a task queued after them ends once they are done. */
internal fun awaitCacheWrites() = FutureTask(Callable {}).also { AsyncTask.execute(it) }.get()

/** A LocationListener that keeps what positioning hands it. */
class RecordingLocationListener : LocationListener {
    val locations = mutableListOf<Location>()
    val statuses = mutableListOf<LocationStatus>()
    val errors = mutableListOf<Error>()
    override fun onLocationChanged(location: Location) { locations += location }
    override fun onStatusChanged(status: LocationStatus) { statuses += status }
    override fun onError(error: Error) { errors += error }
}
