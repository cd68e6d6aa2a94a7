package app.utils

import android.content.Context
import android.content.SharedPreferences
import android.location.Address
import androidx.core.content.ContextCompat
import c3.ToastHelper
import com.example.camera_kit.camera.activities.CameraActivity
import com.umiteam.app.R
import fa.AssetType
import passkeys.MultiHolder
import gk.r1_2
import ha.AlbumEntity
import ha.AssetEntity
import ia.DateRange
import ia.DurationConstraint
import ia.SizeConstraint
import java.net.URI
import java.util.ArrayList
import java.util.HashMap
import java.util.StringTokenizer
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicInteger
import lk.c_2
import app.error.f_2
import app.rtc3.PlayerError
import app.rtc3.ProxyUrlResult
import app.audio2.AudioEffectiveState
import app.audio2.AudioIntentState
import app.audio2.AudioRuntimeState
import org.json.JSONException
import org.json.JSONObject
import app.exceptions.a_2
import tj.h_2
import tj.j_2

class MediaUtils(@JvmField val target: Any?, @JvmField val kind: Int) {

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun optStringField(name: String, json: JSONObject): String? =
            if (json.has(name) && !json.isNull(name)) json.getString(name) else null

        @JvmStatic
        fun optBooleanField(
            name: String,
            json: JSONObject
        ): Boolean? = if (json.has(name) && !json.isNull(name)) json.optBoolean(name) else null

        @JvmStatic
        fun assetToMap(entity: AssetEntity): HashMap<String, Any?> {
            val map = hashMapOf<String, Any?>(
                "id" to entity.id.toString(),
                "duration" to entity.duration / 1000,
                "type" to entity.type,
                "createDt" to entity.createDt,
                "width" to entity.width,
                "height" to entity.height,
                "orientation" to entity.orientation,
                "is_favorite" to entity.isFavorite,
                "is_trashed" to entity.isTrashed,
                "modifiedDt" to entity.modifiedDt,
                "lat" to null,
                "lng" to null,
                "title" to entity.title,
                "relativePath" to entity.relativePath
            )
            map["mimeType"] = entity.mimeType
            return map
        }

        @JvmStatic
        fun assetListToMap(list: List<AssetEntity>): Map<String, Any?> {
            return mapOf("data" to list.map { assetToMap(it) })
        }

        @JvmStatic
        fun albumListToMap(list: List<AlbumEntity>): Map<String, Any?> {
            // Albums with zero assets are left out, and "modified" is only present when a date
            // exists.
            return mapOf("data" to list.filter { it.assetCount != 0 }.map {
                mutableMapOf<String, Any?>(
                    "id" to it.id,
                    "name" to it.name,
                    "assetCount" to it.assetCount,
                    "isAll" to it.isAll
                ).apply {
                    it.modifiedDate?.let { modified -> this["modified"] = modified }
                }
            })
        }

        @JvmStatic
        fun parseFilterOption(map: Map<String, Any?>): DateRange {
            // A missing entry becomes the text "null" and toLong throws; "ignore" is false unless
            // it reads "true" in any case.
            return DateRange(map["min"].toString().toLong(), map["max"].toString().toLong(), map["ignore"].toString().toBoolean())
        }

        @JvmStatic
        fun hexToBytes(hex: String): ByteArray {
            // Each byte needs two digits. Example: "0aff" gives bytes 10 and -1.
            if (hex.length % 2 != 0) {
                throw IllegalArgumentException("Expected a string of even length")
            }
            val byteArray = ByteArray(hex.length / 2)
            for (i in byteArray.indices) {
                val f = Character.digit(hex[i * 2], 16)
                val b = Character.digit(hex[i * 2 + 1], 16)
                // Character.digit returns -1 for any character that is not a hex digit in either
                // case.
                if (f == -1 || b == -1) {
                    throw IllegalArgumentException("input is not hexadecimal")
                }
                byteArray[i] = (f * 16 + b).toByte()
            }
            return byteArray
        }

        @JvmStatic
        fun bytesToHex(bytes: ByteArray): String {
            val hexChars = "0123456789abcdef"
            val sb = StringBuilder(2 * bytes.size)
            for (b in bytes) {
                // Masking maps negative bytes into 0..255, so -1 becomes "ff" rather than a signed
                // value.
                val i = b.toInt() and 0xff
                sb.append(hexChars[i / 16]).append(hexChars[i % 16])
            }
            val chars = sb.toString()
            return chars
        }

        @JvmStatic
        fun parseOptionFor(
            map: Map<String, Any?>,
            option: AssetType
        ): MultiHolder {
            val key = option.name.lowercase()
            // A missing or non-map entry yields the default holder with no size or duration
            // constraints set.
            if (!map.containsKey(key) || map[key] !is Map<*, *>) {
                return MultiHolder(21, false)
            }

            val data = map[key] as Map<*, *>
            return MultiHolder(21, false).apply {
                // The title flag must be a Boolean but is not stored
                data["title"] as Boolean
                // Every nested value is cast without checks, so a missing key or a Long where Int
                // is expected throws.
                val size = data["size"] as Map<*, *>
                this.first = SizeConstraint().apply {
                    this.minWidth = size["minWidth"] as Int
                    this.maxWidth = size["maxWidth"] as Int
                    this.minHeight = size["minHeight"] as Int
                    this.maxHeight = size["maxHeight"] as Int
                    this.ignoreSize = size["ignoreSize"] as Boolean
                }
                val duration = data["duration"] as Map<*, *>
                this.second = DurationConstraint().apply {
                    min = duration["min"] as Int
                    max = duration["max"] as Int
                    allowNullable = duration["allowNullable"] as Boolean
                }
            }
        }

        @JvmStatic
        fun getBackgroundColor(activity: CameraActivity): Int {
            return if (ToastHelper.getConfig(activity).isUsingSystemTheme) {
                activity.resources.getColor(R.color.you_background_color, activity.theme)
            } else {
                val hvsm = ToastHelper.getConfig(activity)
                (hvsm.value as SharedPreferences).getInt(
                    "background_color",
                    ContextCompat.getColor(hvsm.key as Context, R.color.default_background_color)
                )
            }
        }

        // Significand bits of the value, with the implicit leading bit added unless subnormal
        @JvmStatic
        fun doubleToSignificand(value: Double): Long {
            f_2.v(isNormal(value), "not a normal value")
            val exponent = Math.getExponent(value)
            var bits = java.lang.Double.doubleToRawLongBits(value)
            bits = bits and 0x000fffffffffffffL
            return if (exponent == -1023) {
                bits shl 1
            } else {
                bits or 0x0010000000000000L
            }
        }

        @JvmStatic
        fun isNormal(value: Double): Boolean {
            // Math.getExponent gives 1024 only for NaN and infinities, so this is true for every
            // finite value, including zero and subnormals.
            return Math.getExponent(value) <= 1023
        }

        @JvmStatic
        fun parseProxyUrl(url: String?): ProxyUrlResult {
            val trimmed = url?.trim().orEmpty()
            // Blank input fails here with an empty URL in the result.
            if (trimmed.isEmpty()) {
                return ProxyUrlResult("", PlayerError("代理地址不能为空"))
            }

            // Unparseable input becomes null and falls into the same error as a disallowed URL.
            val uri = runCatching { URI(trimmed) }.getOrNull()
            val scheme = uri?.scheme?.lowercase()
            val valid = uri != null &&
                scheme in setOf("http", "https") &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null
            if (!valid) {
                return ProxyUrlResult("", PlayerError("代理地址必须是无账号、query 和 fragment 的 http(s) URL"))
            }
            return ProxyUrlResult(trimmed.trimEnd('/'), null)
        }

        // Subscribes directly when the source is a Callable; returns false otherwise
        @JvmStatic
        fun tryScalarSubscribe(
            source: h_2,
            o: j_2,
            mapper: xj.d_2
        ): Boolean {
            // Returns true on every path past this check, including failures, so the caller must
            // not subscribe again.
            if (source !is Callable<*>) {
                return false
            }

            val t: Any? = try {
                source.call()
            } catch (ex: Throwable) {
                a_2.L(ex)
                yj.d_2.b(ex, o)
                return true
            }

            // A null value takes the yj.d_2.a path and the mapper is never called.
            if (t == null) {
                yj.d_2.a(o)
                return true
            }

            val next: h_2 = try {
                val apply = mapper.apply(t)
                zj.c_2.b(apply, "The mapper returned a null ObservableSource")
                apply as h_2
            } catch (ex: Throwable) {
                a_2.L(ex)
                yj.d_2.b(ex, o)
                return true
            }

            // A Callable result is read synchronously and emitted through r1_2 instead of being
            // subscribed.
            if (next is Callable<*>) {
                val nv: Any? = try {
                    next.call()
                } catch (e: Throwable) {
                    a_2.L(e)
                    yj.d_2.b(e, o)
                    return true
                }

                if (nv == null) {
                    yj.d_2.a(o)
                    return true
                }

                val wr = r1_2(nv, o)
                o.a(wr)
                wr.run()
            } else {
                next.b(o)
            }
            return true
        }

        // Emission helpers serialized through a work-in-progress counter
        @JvmStatic
        fun drainError(o: j_2, error: Throwable, wip: AtomicInteger, errors: c_2) {
            // errors.a must accept the error before it is signalled; a rejected one goes to a_2.C
            // instead.
            if (errors.a(error)) {
                // Only the caller that moves the counter from zero signals; a running drainNext
                // sees the raised count and delivers it.
                if (wip.getAndIncrement() == 0) {
                    o.onError(errors.b())
                }
            } else {
                a_2.C(error)
            }
        }

        @JvmStatic
        fun drainNext(o: j_2, value: Any?, wip: AtomicInteger, errors: c_2) {
            // The compare-and-set claims exclusive emission; if another signal holds the counter,
            // this value is not emitted.
            if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
                o.onNext(value)
                // A nonzero count after the decrement means an error or completion arrived during
                // onNext, so this thread delivers the terminal event.
                if (wip.decrementAndGet() != 0) {
                    errors.b()?.let {
                        o.onError(it)
                    } ?: run {
                        o.onComplete()
                    }
                }
            }
        }

        @JvmStatic
        fun drainComplete(o: j_2, wip: AtomicInteger, errors: c_2) {
            if (wip.getAndIncrement() == 0) {
                errors.b()?.let {
                    o.onError(it)
                } ?: run {
                    o.onComplete()
                }
            }
        }

        @JvmStatic
        fun resolveFlags(
            intent: AudioIntentState,
            runtime: AudioRuntimeState
        ): AudioEffectiveState {
            // Every mixing and accepting flag below requires this, so one missing permission or
            // inactive session disables all output.
            val audioAllowed = intent.audioEnabled && runtime.permissionGranted && runtime.audioSessionActive
            val microphoneMeasures = intent.microphoneEnabled && runtime.microphoneAvailable
            val externalRequested = intent.externalEnabled
            val externalReady = externalRequested && runtime.externalAvailable
            val screenRequested = intent.screenEnabled
            val screenReady = screenRequested && runtime.screenAvailable
            val musicRequested = intent.musicEnabled
            val musicReady = musicRequested && runtime.musicAvailable
            // Music has no volume check, unlike the other sources.
            val musicOutputActive = audioAllowed && musicReady && runtime.musicOutputReady
            val microphoneMixes = audioAllowed &&
                microphoneMeasures &&
                !intent.microphoneMuted &&
                intent.microphoneVolume > 0f
            val externalMixes = audioAllowed && externalReady && intent.externalVolume > 0f
            val screenMixes = audioAllowed && screenReady && intent.screenVolume > 0f
            // Accepting depends only on the request, not on runtime availability.
            val acceptsExternal = audioAllowed && externalRequested
            val acceptsScreen = audioAllowed && screenRequested
            val commandedOutput = microphoneMixes || externalMixes || screenMixes || musicOutputActive
            val acceptsMusic = audioAllowed && musicRequested

            return AudioEffectiveState(
                audioAllowed,
                microphoneMeasures,
                microphoneMixes,
                externalMixes,
                screenMixes,
                acceptsExternal,
                acceptsScreen,
                audioAllowed,
                microphoneMeasures || externalReady || screenReady || musicReady,
                commandedOutput,
                musicOutputActive,
                acceptsMusic
            )
        }

        @JvmStatic
        fun addressesToMaps(addresses: List<Address>): ArrayList<HashMap<String, Any?>> {
            return ArrayList(
                addresses.map { addr ->
                    val line = addr.getAddressLine(0)
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { StringTokenizer(it, ",").takeIf { tk -> tk.hasMoreTokens() }?.nextToken() }
                    hashMapOf<String, Any?>(
                        "name" to addr.featureName,
                        "street" to line,
                        "isoCountryCode" to addr.countryCode,
                        "country" to addr.countryName,
                        "thoroughfare" to addr.thoroughfare,
                        "subThoroughfare" to addr.subThoroughfare,
                        "postalCode" to addr.postalCode,
                        "administrativeArea" to addr.adminArea,
                        "subAdministrativeArea" to addr.subAdminArea,
                        "locality" to addr.locality,
                        "subLocality" to addr.subLocality
                    )
                }
            )
        }
    }
}
