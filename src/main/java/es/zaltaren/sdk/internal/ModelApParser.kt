/*
 * Turns a JSON array of per-building sensor maps into a flat list of ModelKey entries, one for
 * each key found under sensors.wifi.aps and sensors.ble.aps. parseArray walks the array in order,
 * reads each entry's building_id and the property names of both aps objects, and converts each
 * name to a Long. Within one entry, wifi keys are added before ble keys.
 */
package es.zaltaren.sdk.internal

import org.json.JSONArray

internal class ModelApParser : JsonArrayParser<ModelKey> {
    override fun parseArray(src: JSONArray): List<ModelKey> {
        EventTracker.logEvent("Start parsing modelAps ", "time_measurement")
        val keys: MutableList<ModelKey> = ArrayList()
        val amount = src.length()
        for (i in 0 until amount) {
            // getJSONObject throws JSONException if an element is not an object, which ends the
            // whole parse.
            val json = src.getJSONObject(i)
            val buildingId = json.optString("building_id", "")
            // An entry without a building_id is skipped; the entries after it are still parsed.
            if (buildingId.isEmpty()) {
                continue
            }
            // A missing sensors, ble or aps object gives null here, so that sensor adds no keys
            // instead of failing.
            val ble = json.optJSONObject("sensors")?.optJSONObject("ble")?.optJSONObject("aps")
            val wifi = json.optJSONObject("sensors")?.optJSONObject("wifi")?.optJSONObject("aps")
            val wifiKeys: MutableList<String> = ArrayList()
            val wifiNames = wifi?.names()
            wifiNames?.let {
                for(j in 0 until it.length()) {
                    wifiKeys.add(it.getString(j))
                }
            }
            val bleKeys: MutableList<String> = ArrayList()
            val bleNames = ble?.names()
            bleNames?.let {
                for(j in 0 until it.length()) {
                    bleKeys.add(it.getString(j))
                }
            }

            // Each name must be a decimal number: key "123" becomes ModelKey(id, "wifi", 123),
            // while a non-numeric key throws NumberFormatException.
            wifiKeys.forEach { key ->
                keys.add(ModelKey(buildingId,"wifi", key.toLong()))
            }
            bleKeys.forEach { key ->
                keys.add(ModelKey(buildingId,"ble", key.toLong()))
            }
        }
        EventTracker.logEvent("Finish parsing modelAps", "time_measurement")
        return keys
    }

    companion object {
        /**
         * The parser holds no fields, so a single shared instance can serve every caller.
         */
        @JvmField
        val INSTANCE = ModelApParser()
    }
}
