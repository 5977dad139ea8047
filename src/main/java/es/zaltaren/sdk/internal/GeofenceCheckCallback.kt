/*
 * Handles the answer to a building geofence lookup made for one location. Non-null geofences
 * without a "trainer_metadata" custom field are appended to the tracker's shared per-floor map,
 * and then the tracker checks that location. An empty or fully filtered result only sets the
 * tracker back to IDLE. A failure also reports GEOFENCES_NOT_AVAILABLE to the location listener.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.utils.Handler

internal class GeofenceCheckCallback(
    private val detector: GeofenceTracker,
    private val location: Location
) : Handler<List<BuildingGeofence?>?> {

    override fun onSuccess(buildingGeofences: List<BuildingGeofence?>?) {
        val filteredGeofences = buildingGeofences?.filterNotNull()?.filter { !it.customFields.containsKey("trainer_metadata") }
        if (!filteredGeofences.isNullOrEmpty()) {
            filteredGeofences.forEach { buildingGeofence ->
                detector.geofencesByFloor.getOrPut(buildingGeofence.floorIdentifier) {
                    mutableListOf()
                }.add(buildingGeofence)
            }
            detector.checkGeofenceInteractions(location)
        } else {
            detector.state = GeofenceTracker.TrackingState.IDLE
        }
    }

    override fun onFailure(error: Error) {
        detector.locationListener.onStatusChanged(LocationStatus.GEOFENCES_NOT_AVAILABLE)
        detector.state = GeofenceTracker.TrackingState.IDLE
    }

}
