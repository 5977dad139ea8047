package es.zaltaren.sdk.internal

import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Outdoor fixes of global positioning: Google's fused location when Play services are there, else
 * Android's GPS provider. Both providers store each fix in LocationSensors, where it is read, so
 * the fixes stay readable when another user of the providers clears the LocationSensors listeners.
 */
internal class OutdoorLocationProvider {
    private var minimumAccuracy = 0
    private var outdoorPositionsEnabled = true
    private var fusedProvider: FusedLocationProvider? = null
    private var androidProvider: AndroidLocationProvider? = null
    private var locationManager: LocationManager? = null
    var isStarted = false
        private set

    /**
     * Mean signal-to-noise density (dB-Hz) of the satellites used in the last GNSS fix, 0 with none.
     */
    @Volatile
    var averageSnr = 0f
        private set

    private val gnssCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            var sum = 0f
            var used = 0
            for (i in 0 until status.satelliteCount) {
                if (status.usedInFix(i)) {
                    sum += status.getCn0DbHz(i)
                    used++
                }
            }
            averageSnr = if (used > 0) sum / used else 0f
        }
    }

    /**
     * Metres; fixes less accurate than this are no outdoor positions. Null or 0 keeps every fix.
     */
    fun setMinimumAccuracy(accuracy: Int?) {
        minimumAccuracy = accuracy ?: 0
    }

    /**
     * With outdoor positions off (false), no fix is given as an outdoor position; building
     * detection still reads lastLocation.
     */
    fun setOutdoorPositionsEnabled(enabled: Boolean?) {
        outdoorPositionsEnabled = enabled != false
    }

    /**
     * The last fix of any accuracy, null before the first one.
     */
    val lastLocation: Location?
        get() = LocationSensors.INSTANCE.lastKnownLocation.takeIf { it.provider != "NO_LOCATION" }

    /**
     * The last fix that counts as an outdoor position, from whichever provider runs.
     */
    val outdoorLocation: Location?
        get() = lastLocation?.takeIf {
            outdoorPositionsEnabled && (minimumAccuracy <= 0 || it.accuracy <= minimumAccuracy)
        }

    /**
     * The outdoor position when it is a raw GPS fix.
     */
    val gpsLocation: Location?
        get() = outdoorLocation?.takeIf { it.provider == LocationManager.GPS_PROVIDER }

    fun start(context: Context) {
        if (isStarted) return
        isStarted = true
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            fusedProvider = FusedLocationProvider(context, Features).apply { start() }
        } else {
            androidProvider = AndroidLocationProvider(context, Features).apply { start() }
        }
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        try {
            locationManager?.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
        } catch (e: SecurityException) {
            // Without the fine location permission there is no SNR; it stays 0.
        }
    }

    fun stop() {
        fusedProvider?.stop()
        androidProvider?.stop()
        locationManager?.unregisterGnssStatusCallback(gnssCallback)
        fusedProvider = null
        androidProvider = null
        averageSnr = 0f
        isStarted = false
    }
}
