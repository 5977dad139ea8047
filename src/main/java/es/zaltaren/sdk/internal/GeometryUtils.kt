package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.v1.Point2f

internal object GeometryUtils {

    /**
     * The point of the segment from a to b nearest to target (ZaltarenUtils.projectOntoSegment).
     */
    @JvmStatic
    fun projectOnSegment(a: CartesianCoordinate, b: CartesianCoordinate, target: CartesianCoordinate): CartesianCoordinate {
        val projection = ZaltarenUtils.projectOntoSegment(Point2f(a.x, a.y), Point2f(b.x, b.y), Point2f(target.x, target.y))
        return CartesianCoordinate(projection.x, projection.y)
    }
}
