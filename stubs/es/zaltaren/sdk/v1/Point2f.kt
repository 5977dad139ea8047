// Stand-in for the positioning engine's 2D point (es.zaltaren.sdk.v1, the product's native
// engine, which can't be had): a point in a building's cartesian frame, in metres.
package es.zaltaren.sdk.v1

import kotlin.math.hypot

open class Point2f(val x: Double, val y: Double) {

    fun distanceTo(other: Point2f): Float = hypot(x - other.x, y - other.y).toFloat()

    override fun equals(other: Any?): Boolean = other is Point2f && other.x == x && other.y == y

    override fun hashCode(): Int = 31 * x.hashCode() + y.hashCode()

    override fun toString(): String = "Point2f($x, $y)"
}
