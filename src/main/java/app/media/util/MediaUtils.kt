/*
 * Static helpers for color math, parcel and bundle conversion, emoji font provider lookup, easing,
 * audio device description and access token parsing, all kept in the companion object so Java
 * callers reach them as statics through @JvmStatic and @JvmField. toLinear and toGamma are inverse
 * sRGB transfer curves that blendColors uses to mix colors in linear light before converting back.
 * lookupTable is shared mutable state that must be assigned before getLabelOrDash is called.
 * parseAccessToken decodes a Base64 token, splits it on '|', validates every field in turn and
 * returns a TokenInfo, throwing TokenException at the first failed check.
 */
package app.media.util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.MicrophoneInfo
import android.os.BaseBundle
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import androidx.annotation.ColorInt
import codec.PeerConnectionHolder
import emoji.FontMetadataLoader
import emoji.FontRequestConfig
import androidx.core.provider.FontRequest
import androidx.core.util.Preconditions
import event.AudioEvent
import token.TokenException
import token.TokenInfo
import token.TokenType
import java.nio.charset.StandardCharsets
import java.util.TreeMap
import kotlin.math.pow

abstract class MediaUtils {

    companion object {

        /**
         * Sorted map from code to display label, read only by getLabelOrDash; it stays null until
         * a caller assigns it.
         */
        @JvmField
        var lookupTable: TreeMap<String, String>? = null

        @JvmField
        var defaultLanguage = "en"

        /**
         * Converts an sRGB component in 0..1 to linear light, using the straight segment near
         * black and the 2.4 power curve above it; for example, 0.5 becomes ((0.5 + 0.055) /
         * 1.055)^2.4 ≈ 0.214.
         */
        @JvmStatic
        fun toLinear(c: Float): Float {
            if (c <= 0.04045f) return c / 12.92f
            return ((c + 0.055f) / 1.055f).pow(2.4f)
        }

        /**
         * Inverse of toLinear, mapping linear light back to sRGB; for example, 0.214 becomes
         * 0.214^(1/2.4) * 1.055 - 0.055 ≈ 0.5, so the two functions round-trip within float error.
         */
        @JvmStatic
        fun toGamma(c: Float): Float {
            if (c <= 0.0031308f) return c * 12.92f
            return (c.toDouble().pow((1f / 2.4f).toDouble()) * 1.055f - 0.055f).toFloat()
        }

        /**
         * Builds one Bundle per event in list order, holding only the type and timestamp; an empty
         * list gives an empty result.
         */
        @JvmStatic
        fun ArrayList<AudioEvent>.toEventBundles(): ArrayList<BaseBundle> {
            val list = ArrayList<BaseBundle>()
            for (event in this) {
                list.add(Bundle().apply {
                    putInt("event_type", event.type)
                    putLong("event_timestamp", event.timestamp)
                })
            }
            return list
        }

        /**
         * Reads an int presence flag first: a non-zero flag means the creator reads the object
         * from the same parcel, and zero returns null without reading further, so the writer must
         * have written the matching flag.
         */
        @JvmStatic
        fun <T> Parcel.readNullableParcelable(creator: Parcelable.Creator<T>): T? =
            if (readInt() != 0) creator.createFromParcel(this)
            else null

        @JvmStatic
        fun <T> Parcel.readNullableParcelableCopy(creator: Parcelable.Creator<T>): T? =
            if (readInt() != 0) creator.createFromParcel(this)
            else null

        /**
         * Returns the coordinate as a mutable list in x, y, z order, widened to Double.
         */
        @JvmStatic
        fun MicrophoneInfo.Coordinate3F.toList(): ArrayList<Double> =
            arrayListOf(x.toDouble(), y.toDouble(), z.toDouble())

        // Looks for a system emoji font provider and builds an emoji config backed by it.
        @JvmStatic
        fun createEmojiFontConfig(context: Context): FontRequestConfig? {
            val packageManager = context.packageManager
            Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider")
            val providerIntent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            var bestProvider: ProviderInfo? = null
            // Takes the first matching provider whose application carries FLAG_SYSTEM and ignores
            // non-system providers; if none is found, bestProvider stays null and the method
            // returns null.
            for (info in packageManager.queryIntentContentProviders(providerIntent, 0)) {
                val providerInfo = info.providerInfo ?: continue
                if (providerInfo.applicationInfo?.flags?.and(ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    bestProvider = providerInfo
                    break
                }
            }
            val config = bestProvider?.let { provider ->
                try {
                    val authority = provider.authority
                    val packageName = provider.packageName
                    // The signing certificates of the provider package go into the FontRequest so
                    // the font provider can be matched against them.
                    val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    val signatures = ArrayList<ByteArray>()
                    // Only NameNotFoundException is caught below, so a null signatures array ends
                    // in a NullPointerException from the non-null assertion rather than a null
                    // result.
                    for (signature in packageInfo.signatures!!) {
                        signatures.add(signature.toByteArray())
                    }
                    FontRequest(
                        authority,
                        packageName,
                        "emojicompat-emoji-font",
                        listOf<List<ByteArray>>(signatures),
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    // Reached when the package cannot be found by name after the query; the error
                    // is logged and the config becomes null.
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    null
                }
            }
            // Wraps the request in a metadata loader bound to the context; a null request gives a
            // null config.
            return config?.let { FontRequestConfig(FontMetadataLoader(context, it)) }
        }

        @JvmStatic
        fun createFontConfig(context: Context): FontRequestConfig? = createEmojiFontConfig(context)

        /**
         * Time is scaled by half the duration, so the first half runs a cubic curve up to change /
         * 2 and the second half mirrors it up to change; with duration 1 and change 10, t = 0.25
         * gives 0.625, t = 0.75 gives 9.375 and t = 1 gives 10.
         */
        @JvmStatic
        fun easeInOutCubic(t: Float, change: Float, duration: Float): Float {
            var time = t
            val diff = change / 2f
            time /= duration / 2f
            return if (time < 1) diff * time * time * time + 0f
            else {
                time -= 2
                diff * (time * time * time + 2) + 0f
            }
        }

        /**
         * Each array property is copied into an ArrayList, so every value in the map is a boxed
         * scalar, a string or a list.
         */
        @JvmStatic
        fun describeAudioDevice(device: AudioDeviceInfo): Map<String, Any?> = mapOf(
            "id" to device.id,
            "productName" to device.productName,
            "address" to device.address,
            "isSource" to device.isSource,
            "isSink" to device.isSink,
            "sampleRates" to ArrayList(device.sampleRates.toList()),
            "channelMasks" to ArrayList(device.channelMasks.toList()),
            "channelIndexMasks" to ArrayList(device.channelIndexMasks.toList()),
            "channelCounts" to ArrayList(device.channelCounts.toList()),
            "encodings" to ArrayList(device.encodings.toList()),
            "type" to device.type,
        )

        /**
         * RGB channels are mixed in linear light while alpha is mixed directly; ratio values at or
         * below 0 return colorA and values at or above 1 return colorB. For example, mixing black
         * and white at 0.5 gives linear 0.5, which converts to about 0.735 in gamma space, so each
         * channel becomes 188 rather than 128.
         */
        @ColorInt
        @JvmStatic
        fun blendColors(@ColorInt colorA: Int, @ColorInt colorB: Int, ratio: Float): Int {
            if (colorA == colorB || ratio <= 0f) return colorA
            if (ratio >= 1f) return colorB
            val a1 = Color.alpha(colorA) / 255f
            val r1 = ((colorA shr 16) and 0xff).let { toLinear(it / 255f) }
            val g1 = ((colorA shr 8) and 0xff).let { toLinear(it / 255f) }
            val b1 = (colorA and 0xff).let { toLinear(it / 255f) }
            val a2 = Color.alpha(colorB) / 255f
            val r2 = ((colorB shr 16) and 0xff).let { toLinear(it / 255f) }
            val g2 = ((colorB shr 8) and 0xff).let { toLinear(it / 255f) }
            val b2 = (colorB and 0xff).let { toLinear(it / 255f) }
            val a = a1 + ratio * (a2 - a1)
            val r = r1 + ratio * (r2 - r1)
            val g = g1 + ratio * (g2 - g1)
            val b = b1 + ratio * (b2 - b1)
            return Color.argb(
                Math.round(a * 255),
                Math.round(r.let { toGamma(it) } * 255),
                Math.round(g.let { toGamma(it) } * 255),
                Math.round(b.let { toGamma(it) } * 255),
            )
        }

        /**
         * Each of the first four elements must be an Int, which is widened, or a Long; any other
         * type throws ClassCastException, and a list shorter than four throws
         * IndexOutOfBoundsException.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun List<Any>.toQuadLong(): PeerConnectionHolder = PeerConnectionHolder(
            (this[0] as? Int)?.toLong() ?: this[0] as Long,
            (this[1] as? Int)?.toLong() ?: this[1] as Long,
            (this[2] as? Int)?.toLong() ?: this[2] as Long,
            (this[3] as? Int)?.toLong() ?: this[3] as Long,
        )

        /**
         * Accepts a Long or an Int and returns null for any other type, including null.
         */
        @JvmStatic
        fun optLong(obj: Any?): Long? = (obj as? Long) ?: (obj as? Int)?.toLong()

        /**
         * Throws NullPointerException if lookupTable has not been assigned; a missing or empty
         * label becomes "--".
         */
        @JvmStatic
        fun getLabelOrDash(code: String): String {
            val label = lookupTable!!.get(code)
            return if (label.isNullOrEmpty()) "--" else label
        }

        /**
         * Walks up the parents of [targetView] when an input connection exists and the
         * editor has no hint text; nothing else is done with them.
         */
        @JvmStatic
        fun android.view.inputmethod.EditorInfo.scanViewParents(
            outInArgs: android.view.inputmethod.InputConnection?,
            targetView: android.widget.TextView
        ) {
            val connection = outInArgs ?: return
            if (this.hintText != null) return
            var parent = targetView.parent
            while (parent is android.view.View) {
                parent = parent.parent
            }
        }

        @JvmStatic
        fun parseAccessToken(token: String): TokenInfo {
            val raw = token.trim()
            if (raw.isEmpty()) throw TokenException("token is empty")
            // Base64 failures are rethrown as TokenException, so callers handle one exception type
            // for every rejection.
            val decoded = try {
                Base64.decode(raw, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                throw TokenException("token is not valid base64: ${e.message}")
            }
            // With limit 6, any further '|' characters stay inside the sixth segment, so only
            // fewer than five segments can fail the count check.
            val segments = String(decoded, StandardCharsets.UTF_8).split("|", limit = 6)
            if (segments.size != 5 && segments.size != 6) {
                throw TokenException("token payload must have 5 or 6 segments, got ${segments.size}")
            }
            val vhost = segments[0].trim()
            val scopeId = segments[1].trim()
            val subjectId = segments[2].trim()
            // Five segments mean vhost|scope|subject|expire|auth, and six segments add a type tag
            // before auth.
            val is6 = segments.size == 6
            val expireTime = segments[3].trim()
            val typeTag = if (is6) segments[4].trim() else null
            val authToken = (if (is6) segments[5] else segments[4]).trim()

            if (vhost.isBlank()) throw TokenException("vhost is blank")
            if (!TokenInfo.VHOST_PATTERN.matches(vhost)) throw TokenException("vhost is malformed: $vhost")
            if (scopeId.isBlank()) throw TokenException("scopeId is blank")
            if (scopeId.contains(TokenInfo.SCOPE_PATTERN)) {
                throw TokenException("scopeId must not contain '|' or whitespace: $scopeId")
            }
            // A five-segment token is accepted only with scopeId exactly "live".
            if (!is6 && scopeId != "live") {
                throw TokenException("live token scopeId must be live")
            }
            if (subjectId.isBlank()) throw TokenException("subjectId is blank")
            if (subjectId.contains(TokenInfo.SCOPE_PATTERN)) {
                throw TokenException("subjectId must not contain '|' or whitespace: $subjectId")
            }
            // The expiry must parse as a positive number of seconds; it is not compared with the
            // current time here.
            val expireEpochSecond = expireTime.toLongOrNull()
                ?: throw TokenException("expireTime is not a number: $expireTime")
            if (expireEpochSecond <= 0L) throw TokenException("expireTime must be positive")

            // In the six-segment form the only accepted tag is "interactive"; any other tag
            // throws.
            val tokenType = when (typeTag) {
                null -> null
                "interactive" -> TokenType.INTERACTIVE
                else -> throw TokenException("6-segment token only supports interactive type")
            }
            if (tokenType == TokenType.INTERACTIVE) {
                if (!TokenInfo.TOKEN_PATTERN.matches(scopeId)) {
                    throw TokenException("interactive channelName must match [A-Za-z0-9]+")
                }
                if (!TokenInfo.TOKEN_PATTERN.matches(subjectId)) {
                    throw TokenException("interactive userId must match [A-Za-z0-9]+")
                }
            }

            // The auth token length depends on the form: 64 hex characters for six segments and 32
            // for five.
            val expectedHexLen = if (is6) 64 else 32
            if (authToken.length != expectedHexLen) {
                throw TokenException(
                    "auth token must be $expectedHexLen hex chars, got ${authToken.length}"
                )
            }
            if (!TokenInfo.HEX_PATTERN.matches(authToken)) {
                throw TokenException("auth token is not valid hex")
            }

            // The trimmed Base64 input is kept alongside the parsed fields.
            return TokenInfo(vhost, scopeId, subjectId, expireEpochSecond, tokenType, authToken, raw)
        }
    }
}
