package rtc

import java.security.MessageDigest

/** Identifiers of the app as they may leave the device. */
object AppIds {
    /**
     * SHA-256 of [appId] as lowercase hex, so QoE records carry a stable key instead of the raw
     * vhost. Blank or null gives null.
     */
    @JvmStatic
    fun digest(appId: String?): String? {
        if (appId.isNullOrBlank()) return null
        val bytes = MessageDigest.getInstance("SHA-256").digest(appId.trim().toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
