package es.zaltaren.sdk.internal

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon

/**
 * Finds the geofences whose polygon contains a point (latitude as x, longitude as y).
 */
internal class GeofenceGeometry {

    private val geometryFactory = GeometryFactory()

    fun <T> findGeofencesContaining(point: Coordinate, polygons: Map<T, Polygon>): List<T> {
        val geometry = geometryFactory.createPoint(point)
        return polygons.filterValues { it.contains(geometry) }.keys.toList()
    }

    fun <T> findGeofence(point: Coordinate, polygons: Map<T, Polygon>): T? =
        findGeofencesContaining(point, polygons).firstOrNull()

    companion object {
        /**
         * The outline as a closed ring: the first point is repeated at the end when the server
         * leaves the ring open, as JTS needs.
         */
        fun closedRing(coordinates: List<Coordinate>): Array<Coordinate> =
            if (coordinates.first().equals2D(coordinates.last())) coordinates.toTypedArray()
            else (coordinates + Coordinate(coordinates.first())).toTypedArray()
    }
}
