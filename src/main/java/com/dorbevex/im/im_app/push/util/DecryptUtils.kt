package com.dorbevex.im.im_app.push.util

import android.content.Context
import android.util.Base64
import com.dorbevex.im.im_app.push.PushLog
import com.dorbevex.im.im_app.push.storage.PushKeys
import org.json.JSONArray
import org.json.JSONObject
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM decryption of the cipher_data field of a push payload. The secret is the one Flutter
 * stores with setAesSecret in the native "app_shared" preferences.
 */
object DecryptUtils {

    private const val SCOPE = "DecryptUtils"
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128

    /** The stored AES secret, or "" when none is stored. */
    fun aesSecret(context: Context): String =
        context.getSharedPreferences("app_shared", Context.MODE_PRIVATE)
            .getString(PushKeys.AES_SECRET, null).orEmpty()

    /**
     * Key bytes: the secret's UTF-8 bytes when they are 16, 24 or 32 long, else its Base64
     * decoding when that is; null otherwise.
     */
    private fun keyBytes(secret: String): ByteArray? {
        val raw = secret.toByteArray(Charsets.UTF_8)
        if (raw.size == 16 || raw.size == 24 || raw.size == 32) return raw
        val decoded = decodeBase64(secret) ?: return null
        return decoded.takeIf { it.size == 16 || it.size == 24 || it.size == 32 }
    }

    private fun decodeBase64(text: String): ByteArray? =
        runCatching { Base64.decode(text.trim(), Base64.DEFAULT) }.getOrNull()
            ?: runCatching { Base64.decode(text.trim(), Base64.URL_SAFE) }.getOrNull()

    /**
     * [cipherData] is Base64 of IV (12 bytes) + ciphertext + 16-byte tag; the plaintext is a JSON
     * object, returned as a map (nested objects as maps, arrays as lists). Null when the key is
     * unusable, the tag does not verify or the plaintext is no JSON object.
     */
    fun decryptData(secret: String, cipherData: String): Map<String, Any?>? {
        val key = keyBytes(secret)
        if (key == null) {
            PushLog.w(SCOPE, "decryptData: 密钥不可用 (长度=${secret.length})")
            return null
        }
        val bytes = decodeBase64(cipherData)
        if (bytes == null || bytes.size <= IV_SIZE + TAG_BITS / 8) {
            PushLog.w(SCOPE, "decryptData: cipher_data 不是有效 Base64 或过短")
            return null
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE),
            )
            val plain = cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
            toMap(JSONObject(String(plain, Charsets.UTF_8)))
        } catch (e: Exception) {
            PushLog.w(SCOPE, "decryptData 失败：${e.message}", e)
            null
        }
    }

    private fun toMap(obj: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            map[k] = toValue(obj.opt(k))
        }
        return map
    }

    private fun toValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toValue(value.opt(it)) }
        else -> value
    }
}
