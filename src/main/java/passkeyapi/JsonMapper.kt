package passkeyapi

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps the list elements of a passkey request to WebAuthn JSON, in two steps. Kinds 0, 1 and 2
 * read one element as it came over the channel (a map with the WebAuthn keys, or the field list
 * of a Pigeon object) into a map: 0 a public-key parameter (type, alg), 1 an excluded credential
 * and 2 an allowed credential (type, id, transports). Kinds 3, 4 and 5 turn such a map into the
 * JSONObject of allowCredentials, pubKeyCredParams and excludeCredentials. Keys with a null value
 * are left out.
 */
class JsonMapper(@JvmField val kind: Int) : java.util.function.Function<Any?, Any?> {

    override fun apply(element: Any?): Any? {
        return when (kind) {
            0 -> fields(element, "type", "alg")
            1, 2 -> fields(element, "type", "id", "transports")
            else -> {
                val json = JSONObject()
                for ((key, value) in element as Map<*, *>) {
                    if (value == null) continue
                    json.put(key as String, if (value is Collection<*>) JSONArray(value) else value)
                }
                json
            }
        }
    }

    private fun fields(element: Any?, vararg keys: String): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        when (element) {
            is Map<*, *> -> keys.forEach { key -> map[key] = element[key] }
            // A Pigeon object travels as the list of its fields, in declaration order.
            is List<*> -> keys.forEachIndexed { index, key -> map[key] = element.getOrNull(index) }
            else -> throw IllegalArgumentException("Unsupported passkey list element: $element")
        }
        return map
    }
}
