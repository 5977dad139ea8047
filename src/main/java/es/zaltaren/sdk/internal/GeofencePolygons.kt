package es.zaltaren.sdk.internal

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon

internal class GeofencePolygons(
    geofences: List<BuildingGeofence>,
    val geofencePolygonUtils: GeofenceGeometry
) {
    /**
     * Keyed by geofence, so its equals and hashCode decide whether two geofences share one entry.
     */
    val geofencePolygonMap = hashMapOf<BuildingGeofence, Polygon>()

    init {
        if (geofences.isNotEmpty()) {
            val polygonFactory = GeometryFactory()
            for (geofence in geofences) {
                val coordinates = mutableListOf<Coordinate>()
                geofence.coordinates.forEach { coordinate ->
                    coordinates.add(
                        Coordinate(
                            coordinate.latitude,
                            coordinate.longitude
                        )
                    )
                }
                // A geofence with no coordinates gets no polygon entry.
                if (coordinates.isNotEmpty()) {
                    val polygon = polygonFactory.createPolygon(GeofenceGeometry.closedRing(coordinates))
                    geofencePolygonMap.put(geofence, polygon)
                }
            }
        }
    }
}
