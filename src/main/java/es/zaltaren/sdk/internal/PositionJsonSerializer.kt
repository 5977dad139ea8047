/*
 * Turns a batch of PositionState entries into one JSON string, sorting them into outdoor_position
 * and indoor_position arrays. Every entry carries the realtime time, device id, rounded
 * coordinates and accuracy, plus the session timestamp fixed at construction. Indoor entries add
 * yaw, x, y, building and level; outdoor entries add yaw, snr and building_ids. Found items other
 * than POIs go under found_items, while a POI id is merged with the constructor's volatile map
 * under volatile.
 */
package es.zaltaren.sdk.internal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class PositionJsonSerializer(
    private val sessionTimestamp: Long,
    private val volatileData: Map<String, String>
) {

    /**
     * Returns null for an empty list; each array key is written only when it has entries, so a
     * batch that is all indoor has no outdoor_position.
     */
    @Throws(JSONException::class)
    fun toJson(positionsState: List<PositionState>): String? {
        val json = JSONObject()
        if (positionsState.isEmpty()) {
            return null
        }
        val indoorPositions: MutableList<JSONObject> = ArrayList()
        val outdoorPositions: MutableList<JSONObject> = ArrayList()
        for (positionState in positionsState) {
            val position = JSONObject()
            position.put("timestamp", positionState.realtimePosition.timestamp)
            position.put("device_id", positionState.realtimePosition.deviceId)
            // Latitude and longitude are rounded to 7 decimals, while accuracy and yaw are rounded
            // to 2 and indoor x and y to 15.
            position.put(
                "lat", ZaltarenUtils.roundDouble(
                    7, positionState.realtimePosition.latitude
                )
            )
            position.put(
                "lng", ZaltarenUtils.roundDouble(
                    7, positionState.realtimePosition.longitude
                )
            )
            position.put(
                "accuracy", ZaltarenUtils.roundDouble(
                    2, positionState.realtimePosition.accuracy
                )
            )
            position.put("timestamp_session", sessionTimestamp)

            // Whether indoor is present decides the bucket; entries without indoor must carry
            // outdoor data, which is read with !!.
            if (positionState.realtimePosition.indoor != null) {
                position.put(
                    "yaw", ZaltarenUtils.roundDouble(
                        2, positionState.realtimePosition.indoor!!.cartesianBearingDegrees
                    )
                )
                position.put(
                    "x", ZaltarenUtils.roundDouble(
                        15, positionState.realtimePosition.indoor!!.x
                    )
                )
                position.put(
                    "y", ZaltarenUtils.roundDouble(
                        15, positionState.realtimePosition.indoor!!.y
                    )
                )
                position.put("building_id", positionState.realtimePosition.indoor!!.buildingId)
                position.put("level_id", positionState.realtimePosition.indoor!!.floorId)
                indoorPositions.add(position)
            } else {
                position.put(
                    "yaw", ZaltarenUtils.roundDouble(
                        2, positionState.realtimePosition.bearingDegrees
                    )
                )
                position.put("snr", positionState.realtimePosition.outdoor!!.snr)

                // A non-empty closest building id is parsed as an Int and sent as a one-element
                // array, so "42" becomes [42]; an empty id gives [], and a non-numeric id throws
                // NumberFormatException.
                if(!positionState.realtimePosition.outdoor!!.closestBuildingId.isEmpty()) {
                    val buildings: MutableList<Int> = ArrayList()
                    buildings.add(positionState.realtimePosition.outdoor!!.closestBuildingId.toInt())
                    position.put("building_ids", JSONArray(buildings))
                } else{
                    position.put("building_ids", JSONArray())
                }

                outdoorPositions.add(position)
            }

            val listOfItems = JSONArray()
            val poiVolatileData: MutableMap<String, String> = HashMap()
            for (foundItem in positionState.foundItems.orEmpty()) {
                if (foundItem.type.equals("poi", ignoreCase = true)) {
                    // Each POI overwrites poi_id, so only the last POI in foundItems is kept.
                    poiVolatileData["poi_id"] = foundItem.id
                } else {
                    val item = JSONObject()
                    item.put("type", foundItem.type)
                    item.put("id", foundItem.id)
                    item.put("lat", ZaltarenUtils.roundDouble(7, foundItem.latitude))
                    item.put("lng", ZaltarenUtils.roundDouble(7, foundItem.longitude))
                    foundItem.positionX?.let {
                        item.put("x", ZaltarenUtils.roundDouble(15, it))
                    }
                    foundItem.positionY?.let {
                        item.put("y", ZaltarenUtils.roundDouble(15, it))
                    }
                    listOfItems.put(item)
                }
            }

            // volatile is rebuilt for each position and added only when at least one of the two
            // maps has entries.
            if (volatileData.isNotEmpty() || poiVolatileData.isNotEmpty()) {
                val serializedVolatile = JSONObject()
                for ((key, value) in volatileData) {
                    serializedVolatile.put(key, value)
                }
                // POI entries are written after the constructor's data, so a poi_id from the found
                // items replaces one in volatileData.
                for ((key, value) in poiVolatileData) {
                    serializedVolatile.put(key, value)
                }
                position.put("volatile", serializedVolatile)
            }

            if (listOfItems.length() > 0) {
                position.put("found_items", listOfItems)
            }
        }

        if (outdoorPositions.isNotEmpty()) {
            json.put("outdoor_position", JSONArray(outdoorPositions))
        }

        if (indoorPositions.isNotEmpty()) {
            json.put("indoor_position", JSONArray(indoorPositions))
        }

        return json.toString()
    }

}
