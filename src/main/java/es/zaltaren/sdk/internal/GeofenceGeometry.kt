package es.zaltaren.sdk.internal

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon

/**
 * Builds the geofences' polygons and finds those containing a point (latitude as x, longitude as
 * y).
 */
internal class GeofenceGeometry {

    private val geometryFactory = GeometryFactory()

    fun <T> findGeofencesContaining(point: Coordinate, polygons: Map<T, Polygon>): List<T> {
        val geometry = geometryFactory.createPoint(point)
        return polygons.filterValues { it.contains(geometry) }.keys.toList()
    }

    fun <T> findGeofence(point: Coordinate, polygons: Map<T, Polygon>): T? =
        findGeofencesContaining(point, polygons).firstOrNull()

    // Builds a polygon for every geofence with coordinates
    fun polygonsOf(buildingGeofences: List<BuildingGeofence>?): HashMap<BuildingGeofence, Polygon> {
        val geofencePolygonMap = HashMap<BuildingGeofence, Polygon>()
        if (!buildingGeofences.isNullOrEmpty()) {
            buildingGeofences.forEach { buildingGeofence ->
                val coordinates = buildingGeofence.coordinates.map { coordinate ->
                    Coordinate(coordinate.latitude, coordinate.longitude)
                }
                // A geofence without coordinates gets no polygon, so it can never be matched.
                if (coordinates.isNotEmpty()) {
                    val polygon = geometryFactory.createPolygon(closedRing(coordinates))
                    geofencePolygonMap[buildingGeofence] = polygon
                }
            }
        }
        return geofencePolygonMap
    }

    /**
     * The outline as a closed ring: the first point is repeated at the end when the server leaves
     * the ring open, as JTS needs.
     */
    private fun closedRing(coordinates: List<Coordinate>): Array<Coordinate> =
        if (coordinates.first().equals2D(coordinates.last())) coordinates.toTypedArray()
        else (coordinates + Coordinate(coordinates.first())).toTypedArray()
}
