package es.zaltaren.sdk.internal

import es.zaltaren.sdk.v1.Point2f

/**
 * Orders points by their distance to one point, nearest first.
 */
internal class DistanceComparator(private val point: Point2f) : Comparator<Point2f> {
    override fun compare(a: Point2f, b: Point2f): Int =
        a.distanceTo(point).compareTo(b.distanceTo(point))
}
