/*
 * Reads the seeds needed to sign call API requests from two SharedPreferences stores: Flutter-side
 * keys carry the "flutter." prefix and native keys do not. A local device id is derived by hashing
 * ANDROID_ID, then hashing that digest together with the device brand, the model and two entries
 * of the platform_headers JSON. Each getter reads the stores again on every call and holds no
 * state, so values written later by the other side show up at once. logAll calls every getter to
 * log one snapshot.
 */
package com.dorbevex.im.im_app.push.call

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.dorbevex.im.im_app.push.PushLog
import font.fallback.AppPrefs
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * 从本地共享偏好读取通话接口签名所需的种子。
 * 带 "flutter." 前缀的键在 Flutter 侧偏好里，其余在原生偏好里。
 */
object CallSignatureSeeds {

    private const val SCOPE = "CallSigSeeds"

    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_LAST_UID = "last_uid"
    private const val KEY_APP_VERSION = "app_version_for_signature"
    private const val KEY_NATIVE_API_URLS = "native_api_urls"
    private const val HEADER_CHANNEL = "channel"
    private const val HEADER_CHANNEL_GROUP = "ChannelGroupId"
    private const val KEY_HTTP_SERVER_PUBLIC_KEY = "http_server_public_key_spki"
    private const val KEY_COMPOSED_DEVICE_ID = "composed_device_id"
    private const val KEY_PLATFORM_HEADERS = "platform_headers"

    /// 按给定算法求摘要，输出小写十六进制串（每字节 `02x`）。
    private fun hexDigest(algorithm: String, input: String): String =
        MessageDigest.getInstance(algorithm).digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it.toInt() and 0xff) }

    // ─── platform_headers JSON 解析（取 channel/channelGroup）────────────

    /// 读 platform_headers JSON 串里的指定键（原始串）。无键/缺失/解析失败返回 null。
    private fun platformHeaderRaw(key: String): String? {
        val json = AppPrefs.nativePrefs?.getString(KEY_PLATFORM_HEADERS, null) ?: return null
        return try {
            val obj = JSONObject(json)
            // A key that is present but holds an empty string returns "" rather than null, so
            // localDeviceId goes on with it, while platformHeaders drops empty values.
            if (obj.has(key)) obj.optString(key) else null
        } catch (_: Throwable) { null }
    }

    /**
     * 纯算法核心（无 Android 依赖，可单测）：自算本机 deviceId 的小写 hex。
     *   deviceId = md5( sha256(androidId) + brand + " " + model + "_" + channel + "_" + channelGroup )
     */
    internal fun deriveLocalDeviceId(
        androidId: String,
        brand: String,
        model: String,
        channel: String,
        channelGroup: String,
    ): String {
        // Gives 64 lowercase hex chars. The 0xff mask in hexDigest turns a negative byte such as
        // -1 into 255, written "ff", instead of a sign-extended value.
        val stage1 = hexDigest("SHA-256", androidId)
        // No separator follows the digest: with brand "BrandA", model "M1", channel "c" and group
        // "g", raw is the 64 hex chars followed directly by "BrandA M1_c_g". The MD5 of that is
        // the 32-char id.
        val raw = "${stage1}$brand $model" + "_" + channel + "_" + channelGroup
        val hexStr = hexDigest("MD5", raw)
        return hexStr
    }

    /**
     * 本机按上面的公式自算 deviceId。
     * channel/channelGroup 取自 platform_headers；ANDROID_ID 或任一头缺失时返回 null。
     */
    fun localDeviceId(context: Context): String? {
        // Any exception from the resolver lookup counts as an absent ANDROID_ID.
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Throwable) { null }
        if (androidId.isNullOrEmpty()) {
            return null
        }
        // If either header is missing, the method returns null, so an id is never built from
        // partial input.
        val channel      = platformHeaderRaw(HEADER_CHANNEL)       ?: return null
        val channelGroup = platformHeaderRaw(HEADER_CHANNEL_GROUP) ?: return null
        return deriveLocalDeviceId(
            androidId = androidId,
            brand = Build.BRAND,
            model = Build.MODEL,
            channel = channel,
            channelGroup = channelGroup,
        )
    }

    /** 当前 accessToken。取不到返回 null。 */
    fun accessToken(): String? =
        AppPrefs.flutterPrefs?.getString("flutter.$KEY_ACCESS_TOKEN", null)

    /** 当前 refreshToken。取不到返回 null。 */
    fun refreshToken(): String? =
        AppPrefs.flutterPrefs?.getString("flutter.$KEY_REFRESH_TOKEN", null)

    /**
     * 当前用户 last_uid。
     * 空串 / 非正数 / 不存在 / 类型不对返回 null。
     */
    fun lastUid(): String? =
        when (val value = AppPrefs.flutterPrefs?.all?.get("flutter.$KEY_LAST_UID")) {
            is String -> value.takeIf { it.isNotEmpty() }
            is Long -> value.takeIf { it > 0L }?.toString()
            is Int -> value.takeIf { it > 0 }?.toString()
            else -> null
        }

    /**
     * 客户端应用版本号（签名用）。
     */
    fun appVersion(): String? =
        AppPrefs.nativePrefs?.getString(KEY_APP_VERSION, null)

    /**
     * 接口签名用的 deviceId，只读同步进来的值。
     */
    fun composedDeviceId(): String? =
        AppPrefs.nativePrefs?.getString(KEY_COMPOSED_DEVICE_ID, null)

    /// 服务端公钥（SPKI）。
    fun httpServerPublicKeySpki(): String? =
        AppPrefs.nativePrefs?.getString(KEY_HTTP_SERVER_PUBLIC_KEY, null)

    /// 把 platform_headers JSON 解析成 map，丢掉空值。
    /// 无值 / 解析失败返回空 map。
    fun platformHeaders(): Map<String, String> {
        // A missing store or key returns an empty map without logging. Only a parse failure is
        // logged.
        val json = AppPrefs.nativePrefs?.getString(KEY_PLATFORM_HEADERS, null) ?: return emptyMap()
        return try {
            val obj = JSONObject(json)
            val m = mutableMapOf<String, String>()
            obj.keys().forEach { k ->
                val v = obj.optString(k)
                // Empty values are skipped, e.g. {"channel":"c","ChannelGroupId":""} yields only
                // channel=c.
                if (v.isNotEmpty()) m[k] = v
            }
            m
        } catch (e: Throwable) {
            PushLog.w(SCOPE, "platform_headers 解析失败：${e.message}")
            emptyMap()
        }
    }

    /// baseURL 候选列表（JSON 数组，丢掉空串）。
    /// 取不到 / 解析失败返回空 list。
    fun nativeApiUrls(): List<String> {
        // This list lives in the Flutter store, unlike platform_headers, so it needs the
        // "flutter." prefix.
        val json = AppPrefs.flutterPrefs?.getString("flutter.$KEY_NATIVE_API_URLS", null) ?: return emptyList()
        return runCatching {
            // Entries are read by index and blanks are dropped, e.g. ["u1","","u2"] gives two
            // URLs.
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
        }.getOrElse {
            // A parse failure is logged and then treated like a missing list.
            PushLog.w(SCOPE, "native_api_urls 解析失败，将用兜底地址：${it.message}")
            emptyList()
        }
    }

    /**
     * 把所有种子的快照打到日志；token 和公钥只打长度。
     */
    fun logAll() {
        // Each absent value becomes a marker string, so the single log line always carries all
        // seven fields.
        val deviceId = composedDeviceId() ?: "❌null"
        val appVersion = appVersion() ?: "❌null"
        // Only the token's length is logged, e.g. 有(180字符) for a 180-char token, never the token
        // itself. The public key below is handled the same way.
        val token = accessToken()?.let { "有(${it.length}字符)" } ?: "❌null"
        val uid = lastUid() ?: "❌null"
        val apiUrls = nativeApiUrls().ifEmpty { listOf("空(用兜底地址)") }
        val platformHeaders = platformHeaders().ifEmpty { mapOf("❌" to "空") }
        val spki = httpServerPublicKeySpki()?.let { "有(${it.length}字符)" } ?: "❌null"
        PushLog.i(
            SCOPE,
            "composedDeviceId=$deviceId appVersion=$appVersion " +
                "token=$token uid=$uid apiUrls=$apiUrls platformHeaders=$platformHeaders spki=$spki",
        )
    }
}
