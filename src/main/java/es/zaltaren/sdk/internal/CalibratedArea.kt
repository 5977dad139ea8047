package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import org.json.JSONObject

/**
 * An area of a floor where the positioning model is calibrated: its outline in cartesian metres
 * and, once converted, as points with their coordinates.
 */
class CalibratedArea(builder: Builder) {
    val identifier: String = builder.identifier
    val cartesianPoints: List<CartesianCoordinate> = builder.cartesianPoints
    val points: List<Point> = builder.points

    class Builder(val identifier: String, val cartesianPoints: List<CartesianCoordinate>) {
        var points: List<Point> = emptyList()

        constructor(area: CalibratedArea) : this(area.identifier, area.cartesianPoints) {
            points = area.points
        }

        fun points(points: List<Point>) = apply { this.points = points }
    }
}

/**
 * {id, cartesian_points: [{x, y}]}
 */
internal class CalibratedAreaParser : JsonParser<CalibratedArea> {
    override fun fromJson(json: JSONObject): CalibratedArea {
        val points = json.getJSONArray("cartesian_points")
        return CalibratedArea(CalibratedArea.Builder(json.getString("id"), (0 until points.length()).map {
            points.getJSONObject(it).let { point -> CartesianCoordinate(point.getDouble("x"), point.getDouble("y")) }
        }))
    }
}
