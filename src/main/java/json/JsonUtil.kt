package json

import org.json.JSONArray
import org.json.JSONObject

/** Converts between org.json values and plain Kotlin maps and lists, in both directions. */
object JsonUtil {

    /** Nested maps become objects and lists become arrays; a null value becomes JSONObject.NULL. */
    @JvmStatic
    fun toJson(map: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        for ((key, value) in map) {
            json.put(key, wrap(value))
        }
        return json
    }

    /** A null object gives an empty map; JSONObject.NULL values become null. */
    @JvmStatic
    fun toMap(json: JSONObject?): Map<String, Any?> {
        if (json == null) return emptyMap()
        val map = LinkedHashMap<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = unwrap(json.opt(key))
        }
        return map
    }

    @JvmStatic
    fun toList(array: JSONArray): List<Any?> {
        val list = ArrayList<Any?>(array.length())
        for (i in 0 until array.length()) {
            list.add(unwrap(array.opt(i)))
        }
        return list
    }

    @Suppress("UNCHECKED_CAST")
    private fun wrap(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> toJson(value as Map<String, Any?>)
        is Iterable<*> -> JSONArray().also { array -> value.forEach { array.put(wrap(it)) } }
        is Array<*> -> JSONArray().also { array -> value.forEach { array.put(wrap(it)) } }
        else -> value
    }

    private fun unwrap(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> toList(value)
        else -> value
    }
}
