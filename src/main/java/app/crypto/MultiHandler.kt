package crypto

import android.content.Context
import android.view.View
import app.ble.ConnectionState
import app.ble.internal.BleLog
import app.util.coroutines.ChannelHelpers
import com.apparence.camerawesome.cameraX.AnalysisImageWrapper
import com.google.common.collect.ImmutableList
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.chunk.ChunkSampleStream
import androidx.media3.extractor.Extractor
import com.it_nomads.fluttersecurestorage.ciphers.RSACipher18Implementation
import com.it_nomads.fluttersecurestorage.ciphers.RSACipherOAEPImplementation
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.util.ViewUtils
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import org.webrtc.EglThread

/**
 * Each interface method branches on `kind`, so one instance serves a single role; which role
 * depends on the `kind` it was built with.
 */
class MultiHandler(val kind: Int) : EglThread.ReleaseMonitor, Consumer<Any>, Predicate<Any>,
    BasicMessageChannel.MessageHandler<Any?>, com.google.common.base.Function<Any?, Any?>, ViewUtils.ViewVisitor {

    /**
     * `owner` is ignored; only `kind` is stored.
     */
    constructor(owner: Any?, kind: Int) : this(kind)

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    /**
     * The key cipher of an RsaPadding: kind 0 builds the PKCS#1 one, any other kind the OAEP one.
     */
    fun a(context: Context): RSACipher18Implementation {
        return when (kind) {
            0 -> RSACipher18Implementation(context)
            else -> RSACipherOAEPImplementation(context)
        }
    }

    override fun accept(t: Any) {
        when (kind) {
            // Kind 6 logs each scan result of the BLE client.
            6 -> BleLog.debug(String.format("%s", t))
            else -> {
                // Media3's SampleQueue releases its metadata's DRM reference itself (private class).
            }
        }
    }

    override fun apply(m: Any?): Any? {
        return when (kind) {
            // The track types of a chunk stream: its primary track type alone.
            17 -> ImmutableList.of((m as ChunkSampleStream<*>).primaryTrackType)
            19 -> (m as Extractor).underlyingImplementation.javaClass.simpleName
            // The track types of a media period: the nested `MultiHandler(22)` takes the else
            // branch of `apply`, reading the type of each track group.
            20 -> (m as MediaPeriod).trackGroups.trackTypes
            else -> (m as TrackGroup).type
        }
    }

    /**
     * The storage cipher of an AesMode: kind 2 builds the AES-CBC one, any other kind the AES-GCM
     * one; both keep their AES key wrapped by keyCipher.
     */
    @Throws(Exception::class)
    fun b(context: Context, keyCipher: RSACipher18Implementation): app.internal.MultiHolder {
        return when (kind) {
            2 -> app.internal.MultiHolder(context, keyCipher)
            else -> AesGcmCipherProvider(context, keyCipher)
        }
    }

    /**
     * Every branch calls `reply.reply` exactly once. Errors are wrapped by `describeThrowable` rather than
     * thrown to the channel.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            11 -> {
                val args = message as List<Any?>
                val image = args[0] as AnalysisImageWrapper
                // The number may arrive as `Int` or `Long`, so it is widened to `Long`. Any other
                // type throws `ClassCastException`.
                val quality = args[1].let { if (it is Int) it.toLong() else it as Long }
                val error = Result.failure<Any?>(Exception("BGRA 8888 conversion not implemented on Android")).exceptionOrNull()
                if (error != null) {
                    reply.reply(ChannelHelpers.describeThrowable(error))
                } else {
                    reply.reply(listOf(null))
                }
            }
            12 -> {
                val args = message as List<Any?>
                val values = args[0] as List<String>
                try {
                    throw Exception("Not implemented on Android")
                } catch (e: Throwable) {
                    reply.reply(ChannelHelpers.describeThrowable(e))
                }
            }
            13 -> {
                val wrapped = try {
                    listOf(null)
                } catch (e: Throwable) {
                    ChannelHelpers.describeThrowable(e)
                }
                reply.reply(wrapped)
            }
            14, 15 -> {
                try {
                    throw NotImplementedError()
                } catch (e: Throwable) {
                    reply.reply(ChannelHelpers.describeThrowable(e))
                }
            }
            else -> {
                val wrapped = try {
                    listOf(true)
                } catch (e: Throwable) {
                    ChannelHelpers.describeThrowable(e)
                }
                reply.reply(wrapped)
            }
        }
    }

    override fun test(t: Any): Boolean {
        // Returns true for every connection state except DISCONNECTED.
        return (t as ConnectionState) != ConnectionState.DISCONNECTED
    }

    override fun run(view: View?): Boolean {
        // A null view throws `NullPointerException`.
        return view!!.hasFocus()
    }

    override fun onRelease(thread: EglThread): Boolean {
        return EglThread.b(thread)
    }
}
