/*
 * Acts as one of several interface implementations at once, with the constructor's variant
 * deciding what create, get and toString return. create gives a Cipher or a Mac, and get gives an
 * executor, a CompatMode or a ClientWrapper. The load and event callbacks only check the types of
 * their arguments, and onLoadError returns one fixed action. As a WebRTC decoder factory, it
 * advertises two H264 profiles and builds FfmpegH264Decoder only when SellyFfmpegDecodeCore
 * reports h264 support. The companion keeps a settable instance slot and a content-resolver
 * helper.
 */
package app.media4

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.codec.FfmpegH264Decoder
import app.events.Provider2
import app.fetch.LoadConfig
import app.fetch.LoadData
import app.inject.InstanceProvider
import app.loading.LoadErrorAction
import app.logging.LogUtil
import app.net.ClientModule
import app.platform.CompatMode
import app.reactive.ValueConsumer
import app.remote.ClientWrapper
import app.settings.ProviderWithSummary
import app.upstream.LoadErrorActions
import app.upstream.LoadListener
import app.upstream.Loadable
import com.umiteam.app.R
import java.io.IOException
import java.security.Provider
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.Mac
import org.webrtc.UUH264CodecInfo
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import tv.danmaku.ijk.media.player.SellyFfmpegDecodeCore

// variant selects which of the merged implementations this instance acts as.
class MediaFactory(val variant: Int) :
    EngineFactory,
    ProviderWithSummary,
    Provider2,
    InstanceProvider,
    LoadListener,
    ValueConsumer,
    VideoDecoderFactory {

    /**
     * The config is ignored and variant is fixed at 8, so create returns a Mac, get returns a
     * ClientWrapper and toString uses the default.
     */
    constructor(config: LoadConfig) : this(8)

    override fun create(algorithm: String, provider: Provider?): Any {
        return when (variant) {
            // Only variant 6 yields a Cipher, and every other variant yields a Mac; a null
            // provider lets JCA pick the first installed provider that supports the algorithm.
            6 -> if (provider == null) Cipher.getInstance(algorithm) else Cipher.getInstance(algorithm, provider)
            else -> if (provider == null) Mac.getInstance(algorithm) else Mac.getInstance(algorithm, provider)
        }
    }

    override fun accept(value: Any?) {
        // The cast throws ClassCastException when value is null or not a Throwable.
        LogUtil.logError(value as Throwable, "Failed to monitor adapter state.")
    }

    override fun provideSummary(preference: Preference): CharSequence? {
        val listPreference = preference as ListPreference
        // TextUtils.isEmpty covers both a null and an empty entry, and either one shows the
        // not_set string.
        return if (TextUtils.isEmpty(listPreference.entry)) listPreference.context.getString(R.string.not_set) else listPreference.entry
    }

    override fun onEvent(code: Int, payload: Any?) {
        // Only codes 6, 7 and 8 reach the cast, and for them a payload that is not a Throwable
        // throws there.
        if (code != 6 && code != 7 && code != 8) {
            return
        }
        payload as Throwable
    }

    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? {
        // The name is upper-cased so "h264" also matches; "H265" and any other name return null,
        // so this factory builds no decoder for them.
        val upperName = info.name.uppercase()
        return when (upperName) {
            "H264" -> if (!SellyFfmpegDecodeCore.isSupported("h264")) null else FfmpegH264Decoder()
            "H265" -> null
            else -> null
        }
    }

    /**
     * The cast throws unless the loadable is a LoadData; nothing else happens.
     */
    override fun onLoadCanceled(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {
        loadable as LoadData
    }

    override fun get(): Any {
        return when (variant) {
            3 -> {
                // Variant 3 creates a new cached thread pool on every call, so the caller owns it
                // and must shut it down.
                val service = Executors.newCachedThreadPool()
                checkNotNull(service)
                service
            }
            // Below API level 26 this returns CompatMode(0), and from 26 up it returns
            // CompatMode(1).
            4 -> if (Build.VERSION.SDK_INT < 26) CompatMode(0) else CompatMode(1)
            else -> {
                // Any variant other than 3 and 4 lands here, and checkNotNull throws
                // IllegalStateException if ClientModule.client has not been set yet.
                val client = ClientModule.client
                checkNotNull(client)
                ClientWrapper(client, 3)
            }
        }
    }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> {
        val codecs = ArrayList<VideoCodecInfo>()
        // createDecoder uses the same support check, so when h264 is unavailable this returns an
        // empty array and no decoder is offered.
        if (SellyFfmpegDecodeCore.isSupported("h264")) {
            codecs.add(UUH264CodecInfo.constrainedBaseline())
            codecs.add(UUH264CodecInfo.constrainedHigh())
        }
        return codecs.toTypedArray()
    }

    override fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        loadable as LoadData
    }

    override fun onLoadError(
        loadable: Loadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int,
    ): LoadErrorAction {
        loadable as LoadData
        // The same shared action is returned whatever the error or errorCount.
        return LoadErrorActions.errorAction
    }

    override fun toString(): String {
        return when (variant) {
            // Only variant 5 has a fixed name, and the rest use Object's hash-based toString.
            5 -> "EmptyConsumer"
            else -> super.toString()
        }
    }

    companion object {
        /**
         * JvmField exposes this as a plain static field that Java code can set; nothing here
         * assigns it.
         */
        @JvmField
        var instance: MediaFactory? = null

        // Reads the "_data" column of the first row matching the query, or null when there is none.
        @JvmStatic
        fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
            val projection = arrayOf("_data")
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
                // A null cursor or an empty result falls through to null.
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow("_data"))
                }
            } finally {
                // The finally block closes the cursor even when getColumnIndexOrThrow throws
                // because the column is missing.
                cursor?.close()
            }
            return null
        }
    }
}
