/*
 * Gathers stateless helpers that the rest of the app calls directly. Some turn media assets,
 * albums and geocoder addresses into plain maps and lists, and others read filter options back
 * from such maps. The rest check proxy URLs, work out effective audio flags, convert between hex
 * and bytes, and pick a background color. The Rx helpers share two caller-owned objects, an
 * AtomicInteger wip counter and an AtomicThrowable, so that onNext, onError and onComplete reach
 * an Observer one at a time and only one terminal signal is delivered. No helper keeps state
 * between calls.
 */
package app.utils

import android.content.Context
import android.content.SharedPreferences
import android.location.Address
import androidx.core.content.ContextCompat
import app.bridge.TaggedHandler
import com.example.camera_kit.camera.activities.CameraActivity
import com.umiteam.app.R
import fa.AssetType
import passkeys.MultiHolder
import com.google.common.base.Preconditions
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.exceptions.Exceptions
import io.reactivex.functions.Function
import io.reactivex.internal.disposables.EmptyDisposable
import io.reactivex.internal.functions.ObjectHelper
import io.reactivex.internal.operators.observable.ObservableScalarXMap
import io.reactivex.internal.util.AtomicThrowable
import io.reactivex.plugins.RxJavaPlugins
import ha.AlbumEntity
import ha.AssetEntity
import constraints.DateRange
import constraints.DurationConstraint
import constraints.SizeConstraint
import java.net.URI
import java.util.ArrayList
import java.util.HashMap
import java.util.StringTokenizer
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicInteger
import app.rtc3.PlayerError
import app.rtc3.ProxyUrlResult
import app.audio2.AudioEffectiveState
import app.audio2.AudioIntentState
import app.audio2.AudioRuntimeState
import org.json.JSONException
import org.json.JSONObject

/**
 * Every helper is in the companion and needs no instance; an instance only carries the target and
 * kind fields.
 */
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
            // The duration is divided by 1000 before it is stored, and lat and lng are always null
            // here.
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
            // Albums with an assetCount of zero are dropped, so an empty list yields a data entry
            // holding an empty list.
            return mapOf("data" to list.filter { it.assetCount != 0 }.map {
                mutableMapOf<String, Any?>(
                    "id" to it.id,
                    "name" to it.name,
                    "assetCount" to it.assetCount,
                    "isAll" to it.isAll
                ).apply {
                    // The modified key is added only when the date is non-null, so readers must
                    // allow it to be absent.
                    it.modifiedDate?.let { modified -> this["modified"] = modified }
                }
            })
        }

        @JvmStatic
        fun parseFilterOption(map: Map<String, Any?>): DateRange {
            // A missing min or max turns into the text "null", and toLong then throws
            // NumberFormatException. The ignore flag is true only for the text "true" in any case,
            // so a missing value reads as false.
            return DateRange(map["min"].toString().toLong(), map["max"].toString().toLong(), map["ignore"].toString().toBoolean())
        }

        @JvmStatic
        fun hexToBytes(hex: String): ByteArray {
            // Each byte needs two digits; "abc" is rejected before any parsing.
            if (hex.length % 2 != 0) {
                throw IllegalArgumentException("Expected a string of even length")
            }
            val byteArray = ByteArray(hex.length / 2)
            for (i in byteArray.indices) {
                // Character.digit accepts upper and lower case and returns -1 for anything else,
                // which the check below turns into an exception.
                val f = Character.digit(hex[i * 2], 16)
                val b = Character.digit(hex[i * 2 + 1], 16)
                if (f == -1 || b == -1) {
                    throw IllegalArgumentException("input is not hexadecimal")
                }
                // For "0aff" the pairs give 0*16+10 = 10 and 15*16+15 = 255, and toByte wraps 255
                // to -1.
                byteArray[i] = (f * 16 + b).toByte()
            }
            return byteArray
        }

        @JvmStatic
        fun bytesToHex(bytes: ByteArray): String {
            val hexChars = "0123456789abcdef"
            val sb = StringBuilder(2 * bytes.size)
            for (b in bytes) {
                // Masking with 0xff turns a signed byte such as -1 into 255, which maps to "f"
                // twice; output is always lower case.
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
            // A missing key or a non-map value gives the default holder with neither constraint
            // set.
            if (!map.containsKey(key) || map[key] !is Map<*, *>) {
                return MultiHolder(21, false)
            }

            // Every nested value is cast without checks, so a missing or mistyped entry throws
            // ClassCastException or NullPointerException instead of falling back to defaults.
            val data = map[key] as Map<*, *>
            return MultiHolder(21, false).apply {
                // The title flag must be a Boolean but is not stored
                data["title"] as Boolean
                // The size map fills the first slot of the holder and the duration map fills the
                // second.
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
            // The settings holder keeps the context in primary and the app's preferences in
            // secondary (the TaggedHandler (Context, kind) layout).
            val settings = TaggedHandler(activity, 25)
            // The system-theme branch reads a color resource, while the other branch reads a saved
            // color and falls back to the default color resource when none was stored.
            return if (settings.isUsingSystemTheme()) {
                activity.resources.getColor(R.color.you_background_color, activity.theme)
            } else {
                (settings.secondary as SharedPreferences).getInt(
                    "background_color",
                    ContextCompat.getColor(settings.primary as Context, R.color.default_background_color)
                )
            }
        }

        // Significand bits of the value, with the implicit leading bit added unless subnormal
        @JvmStatic
        fun doubleToSignificand(value: Double): Long {
            // isNormal only rejects exponents above 1023, so NaN and infinities fail here while
            // subnormals and zero pass.
            Preconditions.checkArgument(isNormal(value), "not a normal value")
            val exponent = Math.getExponent(value)
            var bits = java.lang.Double.doubleToRawLongBits(value)
            // The mask keeps the 52 stored fraction bits and drops sign and exponent.
            bits = bits and 0x000fffffffffffffL
            // Math.getExponent gives -1023 for subnormals and zero. Their fraction is shifted left
            // one place, and normal values get bit 52 set instead, so 1.0 yields
            // 0x0010000000000000.
            return if (exponent == -1023) {
                bits shl 1
            } else {
                bits or 0x0010000000000000L
            }
        }

        @JvmStatic
        fun isNormal(value: Double): Boolean {
            return Math.getExponent(value) <= 1023
        }

        @JvmStatic
        fun parseProxyUrl(url: String?): ProxyUrlResult {
            // Null, empty and whitespace-only input all end up in the empty-value error below.
            val trimmed = url?.trim().orEmpty()
            if (trimmed.isEmpty()) {
                return ProxyUrlResult("", PlayerError("代理地址不能为空"))
            }

            // A string that URI cannot parse becomes null, which fails the check below instead of
            // throwing.
            val uri = runCatching { URI(trimmed) }.getOrNull()
            val scheme = uri?.scheme?.lowercase()
            // The scheme is lowercased first, so HTTPS passes. A path is allowed, but user info,
            // query and fragment are not.
            val valid = uri != null &&
                scheme in setOf("http", "https") &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null
            if (!valid) {
                return ProxyUrlResult("", PlayerError("代理地址必须是无账号、query 和 fragment 的 http(s) URL"))
            }
            // The trimmed text is returned with all trailing slashes stripped, so a value ending
            // in "//" loses both.
            return ProxyUrlResult(trimmed.trimEnd('/'), null)
        }

        // Subscribes directly when the source is a Callable; returns false otherwise
        @JvmStatic
        fun tryScalarSubscribe(
            source: ObservableSource<Any>,
            o: Observer<Any>,
            mapper: Function<Any, ObservableSource<Any>>
        ): Boolean {
            // A false result tells the caller to subscribe normally; every other branch returns
            // true because the Observer has already been given its signals.
            if (source !is Callable<*>) {
                return false
            }

            val t: Any? = try {
                source.call()
            } catch (ex: Throwable) {
                // throwIfFatal rethrows fatal errors; the rest reach the Observer through
                // onSubscribe and onError.
                Exceptions.throwIfFatal(ex)
                EmptyDisposable.error(ex, o)
                return true
            }

            // A null value completes at once and the mapper is never called.
            if (t == null) {
                EmptyDisposable.complete(o)
                return true
            }

            val next: ObservableSource<Any> = try {
                val apply = mapper.apply(t)
                // A null from the mapper is turned into an exception and reported like any other
                // mapper failure.
                ObjectHelper.requireNonNull(apply, "The mapper returned a null ObservableSource")
            } catch (ex: Throwable) {
                Exceptions.throwIfFatal(ex)
                EmptyDisposable.error(ex, o)
                return true
            }

            // A Callable result is read synchronously and emitted through a ScalarDisposable
            // instead of being subscribed.
            if (next is Callable<*>) {
                val nv: Any? = try {
                    next.call()
                } catch (e: Throwable) {
                    Exceptions.throwIfFatal(e)
                    EmptyDisposable.error(e, o)
                    return true
                }

                if (nv == null) {
                    EmptyDisposable.complete(o)
                    return true
                }

                // ScalarDisposable delivers nv once when run, which here happens right after
                // onSubscribe on the calling thread.
                val wr = ObservableScalarXMap.ScalarDisposable(o, nv)
                o.onSubscribe(wr)
                wr.run()
            } else {
                // A source that is not a Callable is subscribed to directly and emits on its own
                // schedule.
                next.subscribe(o)
            }
            return true
        }

        // Emission helpers serialized through a work-in-progress counter
        @JvmStatic
        fun drainError(o: Observer<Any>, error: Throwable, wip: AtomicInteger, errors: AtomicThrowable) {
            // errors.addThrowable must accept the error before it is signalled; a rejected one goes
            // to RxJavaPlugins.onError instead.
            if (errors.addThrowable(error)) {
                // If wip was zero, no onNext is running and the combined error is sent at once.
                // Otherwise the running drainNext sees the raised count and sends it when it
                // finishes.
                if (wip.getAndIncrement() == 0) {
                    o.onError(errors.terminate())
                }
            } else {
                RxJavaPlugins.onError(error)
            }
        }

        @JvmStatic
        fun drainNext(o: Observer<Any>, value: Any, wip: AtomicInteger, errors: AtomicThrowable) {
            // The quick get check avoids a CAS when wip is already nonzero; in that case, an
            // emission running or a terminal signal claimed, the value is not emitted.
            if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
                o.onNext(value)
                // A count that does not return to zero means drainError or drainComplete came in
                // during onNext, so the terminal signal they could not send is sent here.
                if (wip.decrementAndGet() != 0) {
                    errors.terminate()?.let {
                        o.onError(it)
                    } ?: run {
                        o.onComplete()
                    }
                }
            }
        }

        @JvmStatic
        fun drainComplete(o: Observer<Any>, wip: AtomicInteger, errors: AtomicThrowable) {
            // Only the first caller to raise wip from zero sends the terminal event. terminate
            // returns any stored error, and onComplete is called only when there is none.
            if (wip.getAndIncrement() == 0) {
                errors.terminate()?.let {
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
            // audioAllowed gates every mix and accepts flag, so an unready engine turns all of
            // them off even if every input is available.
            val audioAllowed = intent.publishEnabled && runtime.engineReady && runtime.channelAllowsPublish
            val microphoneMeasures = intent.microphoneCaptureRequested && runtime.microphoneAvailable
            val externalRequested = intent.externalEnabled
            val externalReady = externalRequested && runtime.externalInputAvailable
            val screenRequested = intent.screenEnabled
            val screenReady = screenRequested && runtime.screenInputAvailable
            val musicRequested = intent.musicEnabled
            val musicReady = musicRequested && runtime.musicInputAvailable
            val musicOutputActive = audioAllowed && musicReady && runtime.musicContentExpected
            // The microphone mixes only when capture is available, it is not muted and its volume
            // is above zero. With volume 0f it can still be measured but will not mix.
            val microphoneMixes = audioAllowed &&
                microphoneMeasures &&
                !intent.microphoneMuted &&
                intent.microphoneVolume > 0f
            val externalMixes = audioAllowed && externalReady && intent.externalVolume > 0f
            val screenMixes = audioAllowed && screenReady && intent.screenVolume > 0f
            // The accepts flags need only the request and the gate, not input availability, unlike
            // the mix flags.
            val acceptsExternal = audioAllowed && externalRequested
            val acceptsScreen = audioAllowed && screenRequested
            val commandedOutput = microphoneMixes || externalMixes || screenMixes || musicOutputActive
            val acceptsMusic = audioAllowed && musicRequested

            // The arguments are positional: audioAllowed fills two slots, and the ninth is true if
            // any input is measured or ready, whatever the gate says.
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
