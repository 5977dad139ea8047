/*
 * Parses the array under "data" into building geofences; a null object or missing array passes
 * null on to parseArray.
 */
package es.zaltaren.sdk.internal

import org.json.JSONObject

internal class DataListParser : JsonParser<List<BuildingGeofence>> {

    private val listParser = ListParser(BuildingGeofenceParser())

    override fun fromJson(json: JSONObject?): List<BuildingGeofence> {
        val dataJson = json?.optJSONArray("data")
        return listParser.parseArray(dataJson)
    }
}
