package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.directions.RouteStep

/**
 * Makes a route's steps from its points: one step per pair of consecutive points, ids from 1, each
 * with its length in the building's plane (a floor change counts what it moves across the plane).
 */
internal object RouteStepBuilder {

    fun build(points: List<Point>): List<RouteStep> {
        val count = points.size - 1
        if (count < 1) {
            return emptyList()
        }
        val distances = DoubleArray(count) {
            points[it].cartesianCoordinate.distanceTo(points[it + 1].cartesianCoordinate)
        }
        // Metres from each step's start to the start of the next floor-changing step (0 on one),
        // Double.MAX_VALUE when none follows.
        val toFloorChange = DoubleArray(count)
        var next = Double.MAX_VALUE
        for (i in count - 1 downTo 0) {
            next = if (!points[i].sameFloor(points[i + 1])) 0.0
            else if (next == Double.MAX_VALUE) next
            else next + distances[i]
            toFloorChange[i] = next
        }
        return List(count) { RouteStep(it + 1, points[it], points[it + 1], distances[it], toFloorChange[it]) }
    }
}
