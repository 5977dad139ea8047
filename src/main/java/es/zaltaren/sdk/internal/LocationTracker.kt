/*
 * Tracks one indoor positioning session: start registers locationListener with
 * SdkState.locationSource for the requested building, and that listener turns fixes, statuses and
 * errors into TrackerState changes and calls on the caller's LocationCallback. start sets state to
 * STARTING, each fix sets RUNNING, a status or error can set USER_NOT_IN_BUILDING or
 * BUILDING_WITH_NO_CALIBRATIONS, and reset returns it to STOPPED. With preloadEnabled, a
 * PREPARING_POSITIONING_MODEL status fetches the building info, and BuildingLoadListener may seed
 * lastLocation with the building centre until a real fix arrives. start, reset and that seeding
 * lock on the tracker; the listener callbacks do not.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.utils.Handler

internal class LocationTracker() {
    enum class TrackerState {
        STARTING,
        RUNNING,
        STOPPED,
        USER_NOT_IN_BUILDING,
        BUILDING_WITH_NO_CALIBRATIONS
    }

    companion object {
        const val TAG = "LocationTracker"
    }

    // State machine for location callbacks.
    var listener: LocationCallback? = null
    /**
     * Gate on forwarding fixes to listener; start sets it to true.
     */
    private var listening = false
    var state = TrackerState.STOPPED
        private set
    var lastLocation: Location? = null
    private var lastUpdateTime: Long = 0
    var preloadEnabled: Boolean = false
    var buildingIdentifier: String = ""
    /**
     * Counts USER_NOT_IN_BUILDING statuses received since the last reset point. Each such status
     * adds one, and a fix, start or reset sets it back to 0.
     */
    var outOfBuildingCount: Int = 0

    /**
     * Whether the last location global positioning gave was indoor.
     */
    var isIndoor = false

    /**
     * True in every state except STOPPED, including STARTING and the two out-of-building states.
     */
    fun isActive() = state != TrackerState.STOPPED

    /**
     * Starts indoor positioning in the request's building through the SDK's indoor location source
     * and listens for its fixes. A location of an earlier building is dropped.
     */
    @Synchronized
    fun start(listener: LocationCallback, request: LocationRequest, startTime: Long) {
        this.listener = listener
        buildingIdentifier = request.buildingIdentifier
        // Cleared so that a fix from an earlier building does not block BuildingLoadListener from
        // seeding the new building's centre.
        lastLocation = null
        outOfBuildingCount = 0
        state = TrackerState.STARTING
        listening = true
        // The cache flag is compared with true, so a null value counts as false; the false
        // argument and startTime are passed through unchanged.
        SdkState.locationSource.requestLocationUpdates(
            request, locationListener, false, startTime, request.useLocationsCache() == true
        )
    }

    /**
     * Reports whether the location source has recorded a request timestamp above 0, reading it
     * under the source's lock.
     */
    fun hasCalibrations(): Boolean {
        val locationSource: LocationUpdatesManager = SdkState.locationSource
        synchronized(locationSource, {
            return locationSource.requestTimestamp > 0;
        })
    }

    @Synchronized
    fun reset() {
        // Stops the location source and drops the listener. buildingIdentifier, preloadEnabled and
        // lastLocation keep their values.
        SdkState.locationSource.stop()
        listener = null
        state = TrackerState.STOPPED
        outOfBuildingCount = 0
    }

    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // A real fix replaces any preloaded centre location and sets the tracker to RUNNING,
            // even when it was out of the building.
            lastLocation = location
            state = TrackerState.RUNNING
            outOfBuildingCount = 0
            listener?.let { if (listening) it.onLocation(location) }
        }

        override fun onStatusChanged(locationStatus: LocationStatus) {
            when (locationStatus) {
                LocationStatus.USER_NOT_IN_BUILDING -> {
                    outOfBuildingCount += 1
                    state = TrackerState.USER_NOT_IN_BUILDING
                }

                // Runs only with preloadEnabled. It fetches the building info cache-first without
                // images, and BuildingLoadListener seeds lastLocation if no fix has arrived first.
                LocationStatus.PREPARING_POSITIONING_MODEL -> if (preloadEnabled) {
                    val options: NetworkOptions = NetworkOptionsImpl.Builder()
                        .setPreloadImages(false)
                        .setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST)
                        .build();
                    SdkState.buildingLoader.fetchBuildingInfo(
                        buildingIdentifier,
                        NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(options),
                        BuildingLoadListener(this@LocationTracker)
                    );
                }

                else -> {}
            }
        }

        override fun onError(error: Error) {
            // Error code 8003 is kept as the BUILDING_WITH_NO_CALIBRATIONS state and is not passed
            // on. Any other error goes to the listener, if one is set.
            if (error.code == 8003) {
                state = TrackerState.BUILDING_WITH_NO_CALIBRATIONS
            } else {
                listener?.onError(error)
            }
        }
    }
}

/**
 * Preload of the building indoor positioning starts in: until the first indoor fix, the tracker's
 * location is the building's centre on its first floor.
 */
internal class BuildingLoadListener(private val tracker: LocationTracker) : Handler<BuildingInfo?> {
    override fun onSuccess(result: BuildingInfo?) {
        // Returns without any change when the result, its building or its first floor is missing.
        val building = result?.building ?: return
        val floor = result.floors.firstOrNull() ?: return
        val dimensions = building.dimensions
        // Locks on the tracker, as start does, so the check and the write happen together. A fix
        // that has already arrived, or a request for another building, wins over the preload.
        synchronized(tracker) {
            if (tracker.lastLocation != null || tracker.buildingIdentifier != building.identifier) return
            // Example: a building 80 wide and 40 high gives cartesian (40, 20) and an accuracy of
            // 40, which is half the longer side.
            tracker.lastLocation = Location.Builder(
                System.currentTimeMillis(), "ZALTAREN_PROVIDER",
                Point(
                    building.identifier, floor.identifier, building.center,
                    CartesianCoordinate(dimensions.width / 2, dimensions.height / 2)
                ),
                (maxOf(dimensions.width, dimensions.height) / 2).toFloat()
            ).build()
        }
    }

    override fun onFailure(error: Error) {
    }
}
