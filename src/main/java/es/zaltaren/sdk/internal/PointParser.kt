/*
 * Turns a JSON array of point objects into Point values for one building. Each object needs a
 * coordinate with latitude and longitude, a cartesianCoordinate with x and y, and a
 * floorIdentifier. The building identifier is taken from the building argument, not from the JSON,
 * so every point gets the same building.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate
import org.json.JSONArray
import org.json.JSONException

internal class PointParser {
    companion object {
        // Returns null when there is no point collection to parse
        @JvmStatic
        @Throws(JSONException::class)
        fun parsePoints(jsonPointCollection: String?, building: Building): List<Point>? {
            val points = ArrayList<Point>()
            // Null or empty input returns null, while a valid but empty array such as [] returns
            // an empty list.
            if (jsonPointCollection != null && jsonPointCollection.isNotEmpty()) {
                val pointsArrayJson = JSONArray(jsonPointCollection)
                val length = pointsArrayJson.length()
                // The do-while runs its body before testing, so this guard keeps an empty array
                // from reading index 0.
                if (length > 0) {
                    var i = 0
                    do {
                        // i is advanced here, so the loop condition compares the count of points
                        // already read with length.
                        val currentPoint = pointsArrayJson.getJSONObject(i++)
                        // A missing key or a wrong type throws JSONException, which ends the whole
                        // parse without returning a partial list.
                        val coordinateJson = currentPoint.getJSONObject("coordinate")
                        val cartesianCoordinateJson = currentPoint.getJSONObject("cartesianCoordinate")
                        val coordinate = Coordinate(
                            coordinateJson.getDouble("latitude"),
                            coordinateJson.getDouble("longitude")
                        )
                        val cartesianCoordinate = CartesianCoordinate(
                            cartesianCoordinateJson.getDouble("x"),
                            cartesianCoordinateJson.getDouble("y")
                        )
                        // For example, an object with floorIdentifier "F1", latitude 40.4,
                        // longitude -3.7, x 12 and y 8 becomes a Point with the building's
                        // identifier, "F1", (40.4, -3.7) and (12, 8).
                        val point = Point(
                            building.getIdentifier(),
                            currentPoint.getString("floorIdentifier"),
                            coordinate,
                            cartesianCoordinate
                        )
                        points.add(point)
                    } while (i < length)
                }
                return points
            }
            return null
        }
    }
}
