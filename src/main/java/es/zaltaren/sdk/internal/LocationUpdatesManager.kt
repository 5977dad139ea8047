/*
 * Starts and stops a location session for a request. It checks permissions and the location
 * setting, fetches buildings, then registers local broadcast receivers that pass poses and sensor
 * errors to the caller's listener. requestLocationUpdates cancels any running request and posts a
 * runnable that stamps requestTimestamp and hands that stamp to the building callback.
 * requestTimestamp works as a token: startUpdates goes ahead only while it still matches, and
 * stop, reportError and the uncalibrated case reset it to zero. requestWithRoutePoints separately
 * broadcasts a request, adding the device's route points from building info when the request is
 * delimited by route.
 */
package es.zaltaren.sdk.internal

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.URL
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.v1.LocationSession

internal class LocationUpdatesManager(
    private val context: Context,
    val networkClient: BuildingRepository,
    val locationState: LocationState,
    private val permissionChecker: LocationPermissionChecker,
    var session: LocationSession
) {
    /**
     * Handler() with no arguments binds to the looper of the thread that constructs this manager,
     * so delayed requests run on that thread.
     */
    private val handler = Handler()
    /**
     * Kept so stop can cancel a request that is still waiting for its delay.
     */
    private var delayedRequest: Runnable? = null
    private var poseReceiver: LocationBroadcastReceiver? = null
    /** The running request's listener, which hears its session's statuses as it does its locations. */
    val requestListener get() = poseReceiver?.listener
    private var sensorErrorReceiver: SensorErrorReceiver? = null
    /**
     * Zero means no active request; otherwise it is the time the last posted request started
     * running.
     */
    var requestTimestamp = 0L
        private set
    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)

    @Synchronized
    fun stop() {
        delayedRequest?.let { handler.removeCallbacks(it) }
        // A pending runnable is cancelled even when nothing is running, but the history reset,
        // receiver removal and session.stop happen only for an active request.
        if (requestTimestamp == 0L) return
        requestTimestamp = 0
        locationState.locationHistory = ArrayList()
        unregisterReceivers()
        session.stop()
    }

    private fun sendLocationRequest(request: LocationRequest) {
        val locationUpdateIntent = Intent("es.zaltaren.sdk.UPDATE_LOCATION_REQUEST")
        locationUpdateIntent.putExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST", request)
        localBroadcastManager.sendBroadcast(locationUpdateIntent)
    }

    @Synchronized
    fun requestLocationUpdates(
        request: LocationRequest,
        listener: LocationListener,
        delayed: Boolean,
        startTime: Long,
        needsCache: Boolean
    ) {
        if (!ZaltarenSdk.configuration().useExternalLocaltions) {
            // Checks run in order and the first failure reports and returns: GPS without fine
            // permission (8001), no location permission at all (8001), then location disabled
            // (8002). With external locations configured, all three are skipped.
            when {
                request.useGps() &&
                        ContextCompat.checkSelfPermission(
                            permissionChecker.context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED -> {
                    listener.onError(
                        ZaltarenUtils.createError(
                            8001,
                            "ACCESS_FINE_LOCATION is required to use GPS in global positioning mode"
                        )
                    )
                    return
                }

                !permissionChecker.hasLocationPermission() -> {
                    listener.onError(
                        ZaltarenUtils.createError(
                            8001,
                            "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION are required to scan Bluetooth and Wifi."
                        )
                    )
                    return
                }

                !isLocationEnabled() -> {
                    listener.onError(
                        ZaltarenUtils.createError(
                            8002,
                            "Location must be enabled to scan Bluetooth, Wi-FI and GPS"
                        )
                    )
                    return
                }
            }
        }

        // Stopped here directly because stop returns early when requestTimestamp is zero and would
        // then leave a started session running.
        if (session.status == LocationStatus.STARTED) {
            session.stop()
        }

        stop()

        delayedRequest = object : Runnable {
            @Synchronized
            override fun run() {
                // The stamp is taken when the runnable runs, not when it is posted. It is passed
                // to the callback so startUpdates can tell whether this request is still current.
                requestTimestamp = System.currentTimeMillis()
                networkClient.fetchBuildings(
                    NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(null),
                    ForwardingHandler(
                        networkClient,
                        BuildingLocationCallback(
                            this@LocationUpdatesManager,
                            request,
                            listener,
                            requestTimestamp,
                            needsCache,
                            startTime
                        )
                    ))

            }

        }
        // delayed adds a 500 ms wait before the building fetch; otherwise the runnable is posted
        // with no delay.
        handler.postDelayed(delayedRequest!!, (if (delayed) 500 else 0).toLong())
    }

    // The location setting is only checked from API 23 on
    private fun isLocationEnabled(): Boolean {
        if (Build.VERSION.SDK_INT < 23) return true
        // A null manager makes the non-null assertion throw, and the catch turns that into false,
        // as it does any provider error.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return try {
            locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            false
        }
    }

    private fun unregisterReceivers() {
        poseReceiver?.let { localBroadcastManager.unregisterReceiver(it) }
        sensorErrorReceiver?.let { localBroadcastManager.unregisterReceiver(it) }
        // Nulling the fields also makes requestListener return null until new receivers are
        // registered.
        poseReceiver = null
        sensorErrorReceiver = null
    }

    @Synchronized
    fun requestWithRoutePoints(request: LocationRequest) {
        // A request not delimited by route, or one that already carries route points, is broadcast
        // as it is. Otherwise building info is fetched cache-first without images to find the
        // points for this device.
        when {
            !request.isLocationDelimitedByRoute -> sendLocationRequest(request)
            request.routePoints.isNotEmpty() -> sendLocationRequest(request)
            else -> {
                val options = NetworkOptionsImpl.Builder()
                    .setPreloadImages(false)
                    .setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST)
                    .build()
                val networkOptions = NetworkOptionsHolder(NetworkOptionsHolder.Builder())
                    .applyOptions(
                        options
                    )
                val fetchBuildingInfoCopyResponseHandler =
                    object : es.zaltaren.sdk.utils.Handler<BuildingInfo?> {
                        override fun onSuccess(buildingInfo: BuildingInfo?) {
                            buildingInfo!!
                            val builder = LocationRequest.Builder(request)
                            val points = buildingInfo.building.routePointsForDevice(ZaltarenSdk.getDeviceID())
                            val filteredRoutePoints = if (points.isNotEmpty()) points else listOf()
                            // Add route points if not empty
                            if (filteredRoutePoints.isNotEmpty()) {
                                // With no points for this device, the request is still sent, just
                                // without added points.
                                builder.addRoutePoints(filteredRoutePoints)
                            }
                            sendLocationRequest(builder.build())
                        }

                        override fun onFailure(error: es.zaltaren.sdk.error.Error) {
                        }
                    }
                networkClient
                    .fetchBuildingInfoCopy(
                        request.buildingIdentifier,
                        networkOptions,
                        fetchBuildingInfoCopyResponseHandler
                    )
            }
        }
    }

    fun startUpdates(
        timestamp: Long,
        cartography: CartographyFile,
        currentTimestamp: Long,
        listener: LocationListener,
        request: LocationRequest,
        needsCache: Boolean
    ) {
        // A stale or stopped request, whose stamp no longer matches, is ignored without starting
        // anything.
        if (requestTimestamp != currentTimestamp) return
        if (!ZaltarenSdk.configuration().useExternalLocaltions) {
            val resource = cartography.resource
            // A building whose cartography resource has an empty URL counts as uncalibrated. The
            // token is cleared so no later start for this request goes ahead, and error 8003 is
            // reported.
            if (resource != null && URL.EMPTY == resource.url) {
                requestTimestamp = 0
                listener.onError(
                    ZaltarenUtils.createError(
                        8003,
                        "The building is not calibrated"
                    )
                )
                return
            }
        }
        // The session starts before the receivers are registered. Old receivers are removed first,
        // so only one pair listens at a time.
        session.start(
            timestamp,
            request,
            cartography,
            needsCache
        )
        unregisterReceivers()
        // Register broadcast receiver for location updates
        poseReceiver = LocationBroadcastReceiver(listener)
        sensorErrorReceiver = SensorErrorReceiver(listener)
        localBroadcastManager.registerReceiver(
            poseReceiver!!,
            IntentFilter("ZALTAREN_POSE")
        )
        localBroadcastManager.registerReceiver(
            sensorErrorReceiver!!,
            IntentFilter("es.zaltaren.sdk.utils.error.ACTION_SENSOR_ERROR")
        )
    }

    fun reportError(
        error: es.zaltaren.sdk.error.Error,
        listener: LocationListener
    ) {
        // Clearing the token makes any later startUpdates carrying this request's stamp return
        // early.
        requestTimestamp = 0
        val reportedError: es.zaltaren.sdk.error.Error = when (error.code) {
            // 404 becomes 8006; 8005 and 8006 pass through unchanged. Every other code is wrapped
            // as a building download error.
            404 -> ZaltarenUtils.createError(8006, "The building is not found")
            8005, 8006 -> error
            else -> ZaltarenUtils.buildingDownloadError(error)
        }
        listener.onError(reportedError)
    }

    companion object {
        const val TAG = "LocationUpdatesManager"
    }
}
