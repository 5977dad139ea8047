/*
 * Wraps another location listener and drops location updates that are too close in time or space
 * to the last one it passed on. When a geofence tracker is attached, it also drives geofence
 * checks before forwarding each update. Status and error callbacks pass straight through.
 * lastLocation only advances for forwarded updates, so every comparison is against the last
 * location the inner listener received.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.location.Location

internal open class PrefetchLocationListener(
        val listener: LocationListener
) : LocationListener {

    var locationRequest: LocationRequest? = null
    var lastLocation: Location? = null
    var minDistance: Float = 0F
    var minTime: Int = 0
    var prefetcher: GeofenceTracker? = null
    override fun onLocationChanged(location: Location?) {
        // With no previous location, the update always passes. Otherwise it is dropped in three
        // cases: no request is set; it came less than minTime ms after the last one (this test is
        // skipped when minTime is 1000); or it moved no more than minDistance without crossing
        // between indoor and outdoor and without changing floor while indoors. For example, with
        // minDistance 5, a 3 m move on the same floor is dropped, but a 3 m move onto another
        // floor is forwarded.
        if (lastLocation != null && (
                locationRequest == null ||
                (
                minTime != 1 * 1000 &&
                        (location!!.time - lastLocation!!.time) < minTime
                        ) ||
                (
                        minDistance != 0F &&
                                !(location!!.coordinate.distanceTo(lastLocation!!.coordinate) > minDistance) &&
                        !(location.isOutdoor && lastLocation!!.isIndoor) && !(
                                location.isIndoor && lastLocation!!.isOutdoor
                        ) && !(
                                location.isIndoor && location.floorIdentifier != lastLocation!!.floorIdentifier
                                )
                        )
                )
        ) {
            return
        }
        val prefetcher = this.prefetcher
        if (prefetcher != null) {
            var checkGeofences = false
            // Geofence work only proceeds once updateIntervalMillis have passed since the
            // tracker's lastUpdateTime.
            if (prefetcher.updateIntervalMillis <= System.currentTimeMillis() - prefetcher.lastUpdateTime) {
                if (location!!.isOutdoor) {
                    if (prefetcher.geofences != null) {
                        // Outdoors, any held geofences are replaced with an empty list and no
                        // check runs.
                        prefetcher.updateRecentGeofences(ArrayList())
                    }

                } else if (prefetcher.state !== GeofenceTracker.TrackingState.RUNNING) {
                    // Only a tracker that is not already RUNNING is switched on here; its time is
                    // stamped and a check is requested.
                    prefetcher.state = GeofenceTracker.TrackingState.RUNNING
                    prefetcher.lastUpdateTime = System.currentTimeMillis()
                    checkGeofences = true
                }
            }
            if (checkGeofences) {
                var buildingChanged = false
                // floorIdentifierKey is compared against a building identifier. A null key or a
                // different building resets the key and the floor, and triggers a fetch.
                if (prefetcher.floorIdentifierKey == null
                        || location!!.buildingIdentifier != prefetcher.floorIdentifierKey
                ) {
                    prefetcher.floorIdentifierKey = location!!.buildingIdentifier
                    prefetcher.currentFloorIdentifier = location.floorIdentifier
                    buildingChanged = true
                }


                if (buildingChanged) {
                    // The building has changed, so fetch its geofences
                    SdkState.buildingLoader.fetchInternalGeofences(
                            location!!.buildingIdentifier,
                            NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(
                                    NetworkOptionsImpl.Builder()
                                            // Do not preload images
                                            .setPreloadImages(false)
                                            .setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST)
                                            .build()
                            ),
                            GeofenceCheckCallback(prefetcher, location)
                    )
                } else {
                    // Same building: the current geofences are checked against the new location
                    // without fetching.
                    prefetcher.checkGeofenceInteractions(location)
                }
            }
        }
        // The inner listener is called before lastLocation changes, so a dropped update never
        // becomes the new reference point.
        listener.onLocationChanged(location)
        lastLocation = location
    }



    override fun onStatusChanged(status: LocationStatus?) {
        listener.onStatusChanged(status)
    }

    override fun onError(error: Error?) {
        listener.onError(error)
    }


}
