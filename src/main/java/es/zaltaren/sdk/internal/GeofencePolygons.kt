/*
 * Builds the geofence polygons once, at construction, by passing the given geofences to
 * GeofenceGeometry.polygonsOf.
 */
package es.zaltaren.sdk.internal

internal class GeofencePolygons(
    geofences: List<BuildingGeofence>,
    val geofencePolygonUtils: GeofenceGeometry
) {
    val geofencePolygonMap = geofencePolygonUtils.polygonsOf(geofences)
}
