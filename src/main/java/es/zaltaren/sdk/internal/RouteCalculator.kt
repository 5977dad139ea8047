/*
 * Turns a DirectionsRequest into a route within one building. The building JSON and the graph are
 * loaded into the native router. A JSON filter and both endpoints' floors and cartesian
 * coordinates then go to shortestPath, whose string answer is parsed into points and then into
 * route steps. A failure in either phase surfaces as NativeRouteException.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.directions.RouteStep
import es.zaltaren.sdk.model.location.CartesianCoordinate

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This class is the responsible for initialize the route calculator with the cartography graphs
 * and calculate the routes between points given a request.
 */
open class RouteCalculator(val building: Building) {

    /**
     * One native router per calculator; calculateRoute calls loadGraph on it every time, before
     * shortestPath.
     */
    val nativeRouter: NativeRouter = NativeRouter()

    @Throws(NativeRouteException::class)
    fun calculateRoute(cartographyGraph: String, request: DirectionsRequest): HashMap<String, Any> {
        try {
            val buildingJson = ZaltarenUtils.buildingToJson(building)
            // This catch converts only a JSONException from this phase; any other exception from
            // loading propagates unchanged.
            nativeRouter.engine.library.router.loadGraph(cartographyGraph, buildingJson)
        } catch (e: JSONException) {
            throw NativeRouteException()
        }

        val response = HashMap<String, Any>()
        try {
            // Anything thrown from here until the map is filled is replaced by
            // NativeRouteException. That includes a JSONException or a NumberFormatException from
            // a non-numeric floor identifier in buildRequestJson.
            val jsonList: List<Point> = RoutePointParser.parse(buildRequestJson(request), building)
            val defaultRoute: List<RouteStep> = RouteStepBuilder.build(jsonList)
            val restrictionList = ArrayList<HashMap<String, Any>>()
            response["oldSteps"] = defaultRoute
            response["points"] = jsonList
            // The restrictions entry is always an empty list.
            response["restrictions"] = restrictionList
        } catch (e: Exception) {
            throw NativeRouteException()
        }
        return response
    }

    @Throws(JSONException::class)
    fun buildRequestJson(request: DirectionsRequest): String {
        // Floor identifiers are strings that must parse as integers; "2", for example, becomes 2.
        val fromFloorId: Int = request.from.floorIdentifier.toInt()
        val fromCoordinates: CartesianCoordinate = request.from.cartesianCoordinate
        val toFloorId: Int = request.to.floorIdentifier.toInt()
        val toCoordinates: CartesianCoordinate = request.to.cartesianCoordinate
        val json = JSONObject()
        val forbidden = JSONObject()
        // A null accessibility mode falls back to CHOOSE_SHORTEST.
        json.put(
            "type",
            if (request.accessibilityMode != null) request.accessibilityMode.name else DirectionsRequest.AccessibilityMode.CHOOSE_SHORTEST.name
        )
        if (request.includedTags != null && request.includedTags.isNotEmpty()) {
            val includedTagsArray = JSONArray()
            for (includedTag: String in request.includedTags) {
                includedTagsArray.put(includedTag)
            }
            forbidden.put("includeTag", includedTagsArray)
        }
        if (request.excludedTags != null && request.excludedTags.isNotEmpty()) {
            val excludedTagsArray = JSONArray()
            for (excludedTag: String in request.excludedTags) {
                excludedTagsArray.put(excludedTag)
            }
            forbidden.put("excludeTag", excludedTagsArray)
        }
        // filter is always present and is an empty object when there are no tags. For example, a
        // null mode with only the included tag "stairs" gives
        // {"type":"CHOOSE_SHORTEST","filter":{"includeTag":["stairs"]}}.
        json.put("filter", forbidden)

        val aidRequestJson = json.toString()
        // Coordinates are narrowed to Float for the native call, which returns the path as a
        // string that calculateRoute parses.
        return nativeRouter.engine.library.router.shortestPath(
            fromFloorId,
            fromCoordinates.x.toFloat(),
            fromCoordinates.y.toFloat(),
            toFloorId,
            toCoordinates.x.toFloat(),
            toCoordinates.y.toFloat(),
            aidRequestJson

            )

    }

    open class NativeRouteException : RouteException("Native route exceptions")

    open class RouteException(reason: String?) : Exception(reason)

}
