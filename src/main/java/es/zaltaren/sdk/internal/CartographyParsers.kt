/*
 * Turns the server's JSON objects into cartography models and SDK configs. Required keys are read
 * with get calls, which throw JSONException when the key is missing. Optional keys use opt calls
 * and fall back to defaults. URL and custom-field handling goes through the shared BuildingParsers
 * instances, and parsePoint serves both POI positions and geofence polygon points.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.I18nString
import es.zaltaren.sdk.model.URL
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.model.cartography.Dimensions
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.model.cartography.Poi
import es.zaltaren.sdk.model.cartography.PoiCategory
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate
import org.json.JSONArray
import org.json.JSONObject

// Parsers of the server's cartography responses (shapes in stubs/backend/data/README.md).

internal class UrlParser {
    /** A missing or empty URL gives URL.EMPTY. */
    fun parseUrl(url: String?): URL = if (url.isNullOrEmpty()) URL.EMPTY else URL(url)
}

internal class CustomFieldsParser {
    /** custom_fields: [{key, value}] to a map; none gives an empty map. */
    fun parseCustomFields(array: JSONArray?): Map<String, String> {
        val fields = LinkedHashMap<String, String>()
        // A null array means zero iterations, so the non-null assertion below is reached only when
        // an array exists.
        for (i in 0 until (array?.length() ?: 0)) {
            val field = array!!.getJSONObject(i)
            // A repeated key keeps its first position in the map but takes the later value. A
            // missing value is read with optString rather than failing.
            fields[field.getString("key")] = field.optString("value")
        }
        return fields
    }
}

internal class DimensionsParser {
    /**
     * A null object gives null instead of throwing; width and height are both required once the
     * object is present.
     */
    fun parse(json: JSONObject?): Dimensions? =
        json?.let { Dimensions(it.getDouble("width"), it.getDouble("height")) }
}

internal class LocationParser {
    /**
     * A null object gives null; lat and lng are both required once the object is present.
     */
    fun parse(json: JSONObject?): Coordinate? =
        json?.let { Coordinate(it.getDouble("lat"), it.getDouble("lng")) }
}

/** The building's positioning model ("model", as in the full building info); none gives URL.EMPTY. */
internal object BuildingOptionsParser {
    /**
     * When there is no "model" object, the config falls back to the top-level id, an empty name
     * and URL.EMPTY.
     */
    fun parse(json: JSONObject): BuildingConfig =
        BuildingConfigParser.fromJson(json) ?: BuildingConfig(json.optString("id"), "", URL.EMPTY)
}

internal class FloorParser : JsonParser<Floor> {
    /**
     * A missing map_url reaches parseUrl through optString and becomes URL.EMPTY; id, building_id
     * and an integer level are required.
     */
    override fun fromJson(json: JSONObject): Floor = Floor(
        json.getString("id"), json.getString("building_id"), json.getInt("level"),
        BuildingParsers.urlParser.parseUrl(json.optString("map_url"))
    )
}

/** {"building": building} to the building and its floors. */
internal class BuildingInfoJsonParser : JsonParser<BuildingInfo> {
    override fun fromJson(json: JSONObject): BuildingInfo {
        // The floors come from the parsed building, so a building without floors gives an info
        // without floors.
        val building = BuildingParsers.BuildingJsonParser().fromJson(json.getJSONObject("building"))
        return BuildingInfo(building, building.floors)
    }
}

/** The "model" of the full building info; null when the server sends none. */
internal object BuildingConfigParser : JsonParser<BuildingConfig?> {
    override fun fromJson(json: JSONObject): BuildingConfig? {
        // A missing or non-object "model" gives null; once it is present, building_id and name are
        // required and a missing url becomes URL.EMPTY.
        val model = json.optJSONObject("model") ?: return null
        return BuildingConfig(
            model.getString("building_id"), model.getString("name"),
            BuildingParsers.urlParser.parseUrl(model.optString("url"))
        )
    }
}

/** {nodes, links}: kept as text, which the router loads. */
internal class PathGraphParser : JsonParser<BuildingModel> {
    override fun fromJson(json: JSONObject): BuildingModel {
        // These reads only validate the graph: a missing or non-array nodes or links throws
        // JSONException before the text is kept.
        json.getJSONArray("nodes")
        json.getJSONArray("links")
        return BuildingModel("", json.toString())
    }
}

/** point: {buildingIdentifier?, floorIdentifier, coordinate: {latitude, longitude}, cartesianCoordinate: {x, y}} */
internal fun parsePoint(json: JSONObject, buildingIdentifier: String?): Point {
    // Both coordinate and cartesianCoordinate are required objects. When the JSON has no
    // buildingIdentifier, the caller's identifier is used instead.
    val coordinate = json.getJSONObject("coordinate")
    val cartesian = json.getJSONObject("cartesianCoordinate")
    return Point(
        json.optString("buildingIdentifier", buildingIdentifier), json.getString("floorIdentifier"),
        Coordinate(coordinate.getDouble("latitude"), coordinate.getDouble("longitude")),
        CartesianCoordinate(cartesian.getDouble("x"), cartesian.getDouble("y"))
    )
}

internal class PoiJsonParser : JsonParser<Poi> {
    override fun fromJson(json: JSONObject): Poi {
        // Without category_ids the POI gets an empty list; each entry is read as a string.
        val categoryIds = json.optJSONArray("category_ids") ?: JSONArray()
        return Poi.Builder(parsePoint(json.getJSONObject("position"), null))
            .identifier(json.getString("id"))
            .name(json.optString("name"))
            .infoHtml(json.optString("info_html"))
            .categoryIdentifier(json.optString("category_id"))
            .categoryIdentifiers((0 until categoryIds.length()).map { categoryIds.getString(it) })
            .customFields(BuildingParsers.customFieldsParser.parseCustomFields(json.optJSONArray("custom_fields")))
            .build()
    }
}

/** The array of the account's categories. */
internal class PoiCategoryParser : JsonParserBase<List<PoiCategory>> {
    override fun parse(input: String): List<PoiCategory> {
        // The input must be a top-level JSON array, or JSONArray throws JSONException.
        val array = JSONArray(input)
        return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }

    private fun fromJson(json: JSONObject): PoiCategory {
        val builder = PoiCategory.Builder()
            .identifier(json.getString("id"))
            .code(json.optString("code"))
            .name(I18nString.Builder(json.optString("name")).build())
            .isPublic(json.optBoolean("public"))
            .customFields(BuildingParsers.customFieldsParser.parseCustomFields(json.optJSONArray("custom_fields")))
            .unselectedIcon(BuildingParsers.urlParser.parseUrl(optString(json, "unselected_icon_url")))
            .selectedIcon(BuildingParsers.urlParser.parseUrl(optString(json, "selected_icon_url")))
        // The base64 icons are set only when their keys are present and not JSON null; otherwise
        // the builder keeps its defaults.
        optString(json, "unselected_icon_base64")?.let { builder.unselectedIconBase64(it) }
        optString(json, "selected_icon_base64")?.let { builder.selectedIconBase64(it) }
        return builder.build()
    }

    /**
     * A missing key and an explicit JSON null both give null here, which parseUrl then turns into
     * URL.EMPTY.
     */
    private fun optString(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.getString(key)
}

internal class BuildingGeofenceParser : JsonParser<BuildingGeofence> {
    override fun fromJson(json: JSONObject): BuildingGeofence {
        // Each polygon point is parsed with the geofence's building_id as fallback; only its
        // geographic coordinate is kept.
        val points = json.getJSONArray("polygon_points")
        val buildingIdentifier = json.getString("building_id")
        return BuildingGeofence(
            json.getString("id"), json.optString("name"), buildingIdentifier, json.getString("floor_id"),
            (0 until points.length()).map { parsePoint(points.getJSONObject(it), buildingIdentifier).coordinate },
            BuildingParsers.customFieldsParser.parseCustomFields(json.optJSONArray("custom_fields"))
        )
    }
}

/** {"rail_width": f} */
internal class RailWidthParser : JsonParser<Float> {
    /**
     * The double is narrowed to a float.
     */
    override fun fromJson(json: JSONObject): Float = json.getDouble("rail_width").toFloat()
}
