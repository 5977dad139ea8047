/*
 * Converts org.json arrays into plain Kotlin lists. toMapList turns each object element into a
 * map, with nested objects turned into nested maps, and toStringList turns each element into its
 * string form; both are stateless companion functions.
 */
package es.zaltaren.sdk.internal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Stack

internal class JsonConverter {

    companion object {
        /**
         * Elements that are not JSON objects make getJSONObject throw JSONException and are
         * skipped, so the result can be shorter than the array. Nested objects are walked with two
         * parallel stacks instead of recursion, each pushed JSONObject paired with the empty map
         * that will hold its entries.
         */
        fun toMapList(array: JSONArray): List<Map<String?, Any?>> {
            val list = mutableListOf<Map<String?, Any?>>()
            val length = array.length()
            if (length > 0) {
                for (index in 0 until length) {
                    try {
                        val obj = array.getJSONObject(index)
                        val map = HashMap<String?, Any?>()
                        obj?.let {
                            val stackKey = Stack<Any>()
                            val stackValue = Stack<MutableMap<String?, Any?>>()
                            stackKey.push(it)
                            stackValue.push(map)
                            while (!stackKey.isEmpty()) {
                                val currentObject = stackKey.pop()
                                val currentMap = stackValue.pop()
                                if (currentObject is JSONObject) {
                                    for (k in currentObject.keys()) {
                                        var itemValue = currentObject.get(k)
                                        if (itemValue is JSONObject) {
                                            stackKey.push(itemValue)
                                            val newMap = mutableMapOf<String?, Any?>()
                                            stackValue.push(newMap)
                                            // The parent map receives the new map now, and it is
                                            // filled when this pair is popped: {"a":{"b":1}} first
                                            // gives a -> {} and then a -> {b=1}. Arrays and all
                                            // other values are stored as they are.
                                            itemValue = newMap
                                        }
                                        currentMap[k] = itemValue
                                    }
                                }
                            }
                        }
                        list.add(map)
                    } catch (e: JSONException) {
                        // ignore
                    }
                }
            }
            return list
        }

        fun toStringList(jsonArray: JSONArray): List<String> {
            val list = mutableListOf<String>()
            val length = jsonArray.length()
            if (length > 0) {
                for (index in 0 until length) {
                    // Each element uses its own toString, so numbers become their digits and
                    // nested objects or arrays become JSON text.
                    list.add(jsonArray.get(index).toString())
                }
            }
            return list
        }
    }
}
