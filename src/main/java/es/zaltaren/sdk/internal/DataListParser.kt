package es.zaltaren.sdk.internal

import org.json.JSONObject
import parsing.JsonDeserializer

internal class DataListParser : JsonParser<List<BuildingGeofence>> {

    private val listParser = ListParser(BuildingGeofenceParser())

    override fun fromJson(json: JSONObject?): List<BuildingGeofence> {
        // A null json or a missing "data" key gives a null array here, which goes to the list
        // parser as is.
        val dataJson = json?.optJSONArray("data")
        return listParser.parseArray(dataJson)
    }

    @Suppress("UNCHECKED_CAST")
    override fun parse(input: String): List<BuildingGeofence> =
        JsonDeserializer.deserialize(this, input) as List<BuildingGeofence>
}
