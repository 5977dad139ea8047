package es.zaltaren.sdk.internal

import es.zaltaren.sdk.location.util.CoordinateConverter
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import org.json.JSONArray
import org.json.JSONException

/**
 * Reads the router's route, a JSON array of {floorIdentifier, x, y}, into the building's points in
 * order; each gets its geographic coordinate from its place in the building's frame.
 */
internal object RoutePointParser {

    @Throws(JSONException::class)
    fun parse(json: String, building: Building): List<Point> {
        val converter = CoordinateConverter(building.dimensions, building.center, building.rotation)
        val array = JSONArray(json)
        val points = ArrayList<Point>(array.length())
        for (i in 0 until array.length()) {
            val point = array.getJSONObject(i)
            val cartesianCoordinate = CartesianCoordinate(point.getDouble("x"), point.getDouble("y"))
            points.add(
                Point(
                    building.identifier, point.getString("floorIdentifier"),
                    converter.toCoordinate(cartesianCoordinate), cartesianCoordinate
                )
            )
        }
        return points
    }
}
