package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.location.Location

internal class LocationTracker() {
    enum class TrackerState {
        STARTING,
        RUNNING,
        STOPPED,
        USER_NOT_IN_BUILDING,
        BUILDING_WITH_NO_CALIBRATIONS
    }

    companion object {
        const val TAG = "q9"
    }

    // State machine for location callbacks.
    var listener: LocationCallback? = null
    private var listening = false
    private var state = TrackerState.STOPPED
    var lastLocation: Location? = null
    private var lastUpdateTime: Long = 0
    var preloadEnabled: Boolean = false
    var buildingIdentifier: String = ""
    var outOfBuildingCount: Int = 0

    fun hasCalibrations(): Boolean {
        val locationSource: LocationProvide = SdkState.locationSource
        // Calibrations are inferred from a positive request timestamp, read under the source's
        // lock.
        synchronized(locationSource, {
            return locationSource.requestTimestamp > 0;
        })
    }

    /**
     * Stops the source first. It keeps lastLocation, listening and the preload settings.
     */
    @Synchronized
    fun reset() {
        SdkState.locationSource.stop()
        listener = null
        state = TrackerState.STOPPED
        outOfBuildingCount = 0
    }

    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            lastLocation = location
            state = TrackerState.RUNNING
            outOfBuildingCount = 0
            // Updates reach the listener only while listening is true. State and the counter
            // change regardless.
            listener?.let { if (listening) it.onLocationUpdate(location) }
        }

        override fun onStatusChanged(locationStatus: LocationStatus) {
            // This branches on enum position, so reordering LocationStatus constants changes which
            // status matches.
            when (locationStatus.ordinal) {
                6 -> {
                    // Counts out-of-building reports since the last location update or reset, both
                    // of which zero it.
                    outOfBuildingCount += 1
                    state = TrackerState.USER_NOT_IN_BUILDING
                }

                // Fetches the building cache-first and without images, only when preloading is
                // enabled.
                1 -> if (preloadEnabled) {
                    val options: NetworkOptions = NetworkOptionsImpl.Builder()
                        .setPreloadImages(false)
                        .setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST)
                        .build();
                    SdkState.buildingLoader.fetchBuilding(
                        buildingIdentifier,
                        BuildingRequest(BuildingRequest.Builder()).withNetworkOptions(options),
                        BuildingLoadListener(this@LocationTracker)
                    );
                }

                else -> {}
            }
        }

        override fun onError(error: Error) {
            // This code only changes state and is never forwarded to the listener.
            if (error.code == 8003) {
                state = TrackerState.BUILDING_WITH_NO_CALIBRATIONS
            } else {
                listener?.onError(error)
            }
        }
    }
}
