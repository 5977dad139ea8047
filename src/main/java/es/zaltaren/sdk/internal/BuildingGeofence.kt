package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.model.location.Coordinate

/**
 * A geofence as the server sends it, with its name.
 */
internal class BuildingGeofence(
    identifier: String,
    val name: String,
    buildingIdentifier: String,
    floorIdentifier: String,
    coordinates: List<Coordinate>,
    customFields: Map<String, String>
) : Geofence(identifier, buildingIdentifier, floorIdentifier, coordinates, customFields)
