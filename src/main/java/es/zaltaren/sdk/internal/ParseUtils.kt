package es.zaltaren.sdk.internal

import org.json.JSONObject

internal class ParseUtils {
    companion object {
        /**
         * Splits by commas the input string.
         *
         * @param value the input string to split.
         * @return a collection of the remaining input parts after removing the commas.
         */
        fun splitCommas(value: String): Collection<String> {
            // Parts are not trimmed. "a,,b" gives ["a", "", "b"], and an empty input gives one
            // empty part.
            return value.split(",")
        }

        /**
         * Converts a JSON string to a Map with String keys and values.
         *
         * @param json the input string to convert.
         * @return a Map with String keys and values.
         */
        fun parseStringMap(json: String): Map<String, String> {
            val jsonObject = JSONObject(json)
            val map = HashMap<String, String>()
            jsonObject.keys().forEach { key ->
                val value = jsonObject.optString(key)
                map[key] = value
            }
            return map
        }
    }
}
