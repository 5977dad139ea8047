/*
 * Decides which buildings and trainer metadata allow GPS use. The companion filters buildings by
 * their "use_gps" custom field and joins ids for a request parameter, while isPassable reads a
 * JSON metadata string.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Building
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

internal class PassableMetadata {
    val entries: MutableList<BuildingGeofence> = ArrayList()

    companion object BuildingIds {
        // A building without a "use_gps" field is kept; one with it is kept only if the trimmed,
        // lowercased value is "true", so " TRUE " passes and null or "no" drops it.
        fun getGpsEnabledBuildingIds(buildings: List<Building>): List<String> {
            val gpsEnabledBuildingIds = ArrayList<String>()
            for (building in buildings) {
                if (building.customFields.containsKey("use_gps")) {
                    val useGpsString = building.customFields["use_gps"] as String?
                    val sanitizedUseGpsString = useGpsString?.lowercase(Locale.ENGLISH)?.trim()
                    if (sanitizedUseGpsString != "true") {
                        continue
                    }
                }
                gpsEnabledBuildingIds.add(building.identifier)
            }
            return gpsEnabledBuildingIds
        }

        // ["a","b","c"] gives "a,b,c"; an empty list gives an empty string.
        fun joinIds(buildingIds: List<String>): String {
            var idsParam = ""
            for (i in 0 until buildingIds.size) {
                if (i == buildingIds.lastIndex) {
                    idsParam += buildingIds[i]
                } else {
                    idsParam += buildingIds[i] + ","
                }
            }
            return idsParam
        }
    }

    /**
     * Malformed JSON or a missing key throws JSONException, which is swallowed so the result stays
     * false.
     */
    fun isPassable(trainerMetadata: String): Boolean {
        var passable = false
        try {
            val jsonObject = JSONObject(trainerMetadata)
            val passableStr = jsonObject.getString("passable").trim().lowercase(Locale.ENGLISH)
            val useGps = jsonObject.getString("use_gps").trim().lowercase(Locale.ENGLISH)
            if ("true" == passableStr && "true" == useGps) {
                passable = true
            }
        } catch (ignored: JSONException) {
        }
        return passable
    }
}
