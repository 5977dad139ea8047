/*
 * Handles the result of a geofence load. On success, it adds the geofences whose trainer_metadata
 * custom field passes metadataFilter to the filter's entries, then installs polygons of all
 * entries as the manager's indoorSource. On failure, it reports the error and returns the manager
 * to STOPPED.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

internal class TrainerGeofenceHandler(
    private val owner: GeofencesCallback,
    private val metadataFilter: PassableMetadata
) : Handler<Any> {

    override fun onFailure(error: Error) {
        owner.manager.sendError(error)
        // Trainer fail -> state back to STOPPED
        owner.manager.onStateChanged(InitState.STOPPED)
    }

    override fun onSuccess(result: Any?) {
        // A null result skips the filtering, but indoorSource is still rebuilt from the entries
        // held so far.
        val list = result as List<BuildingGeofence>?
        if (null != list) {
            // Filter geofences that have trainer metadata
            metadataFilter.entries.addAll(
                list
                    .filter { it.customFields.containsKey("trainer_metadata") }
                    .filter {
                        // A geofence whose field value is null is dropped; otherwise the filter's
                        // isPassable decides.
                        val value = it.customFields["trainer_metadata"] as String?
                        null != value && metadataFilter.isPassable(value)
                    }
            )
        }
        // Index the building geofences
        owner.manager.indoorSource =
            GeofencePolygons(metadataFilter.entries, GeofenceGeometry())
    }
}
