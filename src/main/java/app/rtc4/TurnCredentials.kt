package app.rtc4

import app.stream.optNullableString
import org.json.JSONObject

/**
 * username and credential may be null. uris is a mutable list held by reference.
 */
data class TurnCredentials(
    val uris: ArrayList<String>,
    val username: String?,
    val credential: String?,
) {
    companion object {
        /**
         * The entries of a signaling payload's iceServers list, each with urls (one or a list),
         * username and credential; an entry without a url is skipped.
         */
        @JvmStatic
        fun fromPayload(payload: JSONObject): List<TurnCredentials> {
            val servers = payload.optJSONArray("iceServers") ?: return emptyList()
            return (0 until servers.length()).mapNotNull { index ->
                val server = servers.optJSONObject(index) ?: return@mapNotNull null
                val uris = ArrayList<String>()
                val urls = server.optJSONArray("urls")
                if (urls != null) {
                    for (i in 0 until urls.length()) urls.optString(i).takeIf { it.isNotBlank() }?.let(uris::add)
                } else {
                    optNullableString("urls", server)?.takeIf { it.isNotBlank() }?.let(uris::add)
                }
                if (uris.isEmpty()) null
                else TurnCredentials(uris, optNullableString("username", server), optNullableString("credential", server))
            }
        }
    }
}
