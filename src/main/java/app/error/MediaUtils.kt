/*
 * Small helpers shared by the app, grouped by the data they handle: stream copying and bounded
 * UTF-8 reading, lenient `%s` message formatting, mapping of connection error codes, and a probe
 * of AVC decoder capabilities through the Media3 codec utilities. The rest encodes TLS wire data.
 * `writeEcPoint` builds an uncompressed curve point on top of `writePaddedBytes`,
 * `writeHandshakeHeader` packs a type and a 24-bit length, and `sendAndFlush` frames a record onto
 * a Ktor channel. None of the functions keep state between calls.
 */
package app.error

import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint
import android.view.View
import androidx.media3.common.Format
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.biometric.BiometricPrompt
import androidx.customview.poolingcontainer.callPoolingContainerOnRelease
import com.google.common.collect.ImmutableList
import io.ktor.network.tls.TLSException
import io.ktor.network.tls.TLSHandshakeType
import app.rtc2.BooleanMessage
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.InternalAPI
import io.ktor.utils.io.core.remaining
import io.ktor.utils.io.core.writeFully
import io.ktor.utils.io.core.writePacket
import io.ktor.utils.io.flushIfNeeded
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writePacket
import kotlinx.io.Buffer
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.security.spec.ECPoint

/**
 * Subclasses must supply `withHeaders` and `createSession`; the three biometric callbacks default
 * to doing nothing, so a subclass overrides only the ones it needs.
 */
abstract class MediaUtils {
    abstract fun withHeaders(name: String, block: (Any?) -> Any?): MediaUtils

    abstract fun createSession(): Any

    open fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {}

    open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}

    open fun onAuthenticationFailed() {}
}


fun isNullOrEmpty(s: String?) = s == null || s.isEmpty()


fun detachPoolingListeners(view: View) {
    // The listener holders are the library's own, so the library notifies and releases them.
    view.callPoolingContainerOnRelease()
}


/**
 * Only the upper bound is checked, and `toIndex` is exclusive, so with size 5 a `toIndex` of 5
 * passes and 6 throws.
 */
fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}


/**
 * Neither stream is closed here, and the returned total is the count of bytes written to `output`.
 */
fun copyStream(input: InputStream, output: OutputStream): Long {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var read = input.read(buffer)
    var copied = 0L
    // `read` returns -1 only at end of stream; a read of 0 bytes writes nothing and the loop asks
    // again.
    while (read >= 0) {
        output.write(buffer, 0, read)
        copied += read.toLong()
        read = input.read(buffer)
    }
    return copied
}


fun describeValue(value: Any, label: String?): String = "$label value: $value"


/**
 * Returns 2 if an AVC decoder covers 1280x720 at 60 fps, 1 if a decoder reports
 * performance points without covering it, and 0 otherwise.
 */
fun getAvc720p60Support(secure: Boolean): Int {
    // A decoder query failure from either `getDecoderInfos` call is caught below and gives 0.
    try {
        val format = Format.Builder().setSampleMimeType("video/avc").build()
        val mimeType = format.sampleMimeType
        if (mimeType != null) {
            val decoderInfos = MediaCodecUtil.getDecoderInfos(mimeType, secure, false)
            val alternativeMimeType = MediaCodecUtil.getAlternativeCodecMimeType(format)
            val alternativeDecoderInfos =
                if (alternativeMimeType == null) {
                    ImmutableList.of<MediaCodecInfo>()
                } else {
                    MediaCodecUtil.getDecoderInfos(alternativeMimeType, secure, false)
                }
            val allDecoderInfos = ImmutableList.builder<MediaCodecInfo>()
                .addAll(decoderInfos)
                .addAll(alternativeDecoderInfos)
                .build()
            // Decoders whose capabilities, video capabilities or performance points are missing or
            // empty are skipped. The first decoder that lists any points decides the result, and
            // later decoders are never consulted.
            for (i in 0 until allDecoderInfos.size) {
                val capabilities = allDecoderInfos[i].capabilities
                if (capabilities != null) {
                    val videoCapabilities = capabilities.videoCapabilities
                    if (videoCapabilities != null) {
                        val performancePoints = videoCapabilities.supportedPerformancePoints
                        if (performancePoints != null && !performancePoints.isEmpty()) {
                            val target = PerformancePoint(1280, 720, 60)
                            for (j in 0 until performancePoints.size) {
                                if (performancePoints[j].covers(target)) {
                                    return 2
                                }
                            }
                            // This decoder lists points, but none of them covers 1280x720 at 60
                            // fps.
                            return 1
                        }
                    }
                }
            }
        }
    } catch (_: MediaCodecUtil.DecoderQueryException) {
    }
    return 0
}


/**
 * Any code not listed, including an empty string, maps to "whep_network_error".
 */
fun mapErrorCode(errorCode: String): String = when (errorCode) {
    "TIMEOUT" -> "connect_timeout"
    "CONNECT_FAILED" -> "connect_failed"
    "DNS_FAILED" -> "dns_failed"
    else -> "whep_network_error"
}


/**
 * Any non-OK response counts as an auth failure on its own. An OK response counts only with a
 * body, status 403 and one of the two codes: 403 with "stream_not_found" gives true, while 401
 * with the same code gives false.
 */
fun isAuthFailure(httpOk: Boolean, statusCode: Int?, errorCode: String, hasBody: Boolean): Boolean {
    return httpOk.not() ||
        (hasBody &&
            statusCode != null &&
            statusCode == 403 &&
            (errorCode == "auth_failed" || errorCode == "stream_not_found"))
}


/**
 * Each char is written as one byte holding only its low 8 bits.
 */
fun writeString(fos: FileOutputStream, text: String) {
    for (ch in text) {
        fos.write(ch.code)
    }
}


/**
 * Little-endian order: 0x12345678 is written as the bytes 78 56 34 12.
 */
fun writeIntLe(fos: FileOutputStream, value: Int) {
    fos.write(value and 0xFF)
    fos.write((value shr 8) and 0xFF)
    fos.write((value shr 16) and 0xFF)
    fos.write((value shr 24) and 0xFF)
}


fun InputStream.readAllBytes(): ByteArray {
    // The starting capacity is the larger of the default buffer size and the bytes `available()`
    // reports, so the output grows less often for streams that report their length.
    val out = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, available()))
    copyStream(this, out)
    return out.toByteArray()
}


// Reads at most 8192 bytes and closes the stream.
fun readUtf8Text(stream: InputStream?): String? {
    if (stream == null) return null
    val maxBytes = 8192
    return stream.use {
        // The stream is read in chunks of up to 1024 bytes. Reading stops at the limit or at the
        // first read returning 0 or -1, so a multi-byte character cut at the limit decodes as a
        // replacement character.
        val out = ByteArrayOutputStream(minOf(maxBytes, 1024))
        val buf = ByteArray(minOf(maxBytes, 1024))
        var remaining = maxBytes
        while (remaining > 0) {
            val n = stream.read(buf, 0, minOf(buf.size, remaining))
            if (n <= 0) break
            out.write(buf, 0, n)
            remaining -= n
        }
        String(out.toByteArray(), StandardCharsets.UTF_8)
    }
}


fun Buffer.writePaddedBytes(
    bytes: ByteArray,
    octetLength: Int,
) {
    // The bit length is rounded up to whole bytes: 256 gives 32.
    val targetLength = (octetLength + 7) ushr 3
    val firstNonZero = bytes.indexOfFirst { it != 0.toByte() }
    // `BigInteger.toByteArray` may add a leading zero sign byte, such as 33 bytes for a 256-bit
    // value with its top bit set. Leading zeros are dropped here, and padding restores the length:
    // 31 significant bytes get 1 zero byte in front.
    val trimmedLength = bytes.size - firstNonZero
    val paddingLength = targetLength - trimmedLength
    if (paddingLength > 0) {
        writeFully(ByteArray(paddingLength), 0, paddingLength)
    }
    writeFully(bytes, firstNonZero, bytes.size - firstNonZero)
}


fun invokeBoolean(block: () -> Boolean): Boolean {
    // Only these two lookup exceptions become false; anything else thrown by `block` propagates.
    return try {
        block()
    } catch (_: ClassNotFoundException) {
        return false
    } catch (_: NoSuchMethodException) {
        return false
    }
}


fun formatMessage(
    template: String?,
    vararg args: Any?,
): String {
    // A null template becomes the text "null".
    val safeTemplate = template.toString()
    @Suppress("UNCHECKED_CAST")
    val safeArgs = args as Array<Any?>
    for (i in safeArgs.indices) {
        val arg = safeArgs[i]
        // Arguments are replaced in place by their strings. A `toString` that throws is logged at
        // WARNING, and its argument is shown as class name, identity hash and exception class.
        safeArgs[i] = if (arg == null) {
            "null"
        } else {
            try {
                arg.toString()
            } catch (e: Exception) {
                val classNameAndHash = "${arg.javaClass.name}@${Integer.toHexString(System.identityHashCode(arg))}"
                java.util.logging.Logger.getLogger("com.google.common.base.Strings")
                    .log(java.util.logging.Level.WARNING, "Exception during lenientFormat for $classNameAndHash", e)
                "<$classNameAndHash threw ${e.javaClass.name}>"
            }
        }
    }

    val placeholderIndex = safeTemplate.indexOf("%s")

    val builder = StringBuilder(safeTemplate.length + 16 * safeArgs.size)
    var argIndex = 0
    var templateStart = 0
    var placeholderPos = placeholderIndex

    // Each `%s` takes the next argument in order. With more placeholders than arguments, the
    // leftover `%s` stay literally: "a %s b %s" with 1 gives "a 1 b %s".
    while (placeholderPos != -1 && argIndex < safeArgs.size) {
        builder.append(safeTemplate, templateStart, placeholderPos)
        builder.append(safeArgs[argIndex])
        argIndex++
        templateStart = placeholderPos + 2
        placeholderPos = safeTemplate.indexOf("%s", templateStart)
    }

    builder.append(safeTemplate, templateStart, safeTemplate.length)
    // Unused arguments are appended in brackets: "x %s" with 1, 2, 3 gives "x 1 [2, 3]".
    if (argIndex < safeArgs.size) {
        builder.append(" [")
        builder.append(safeArgs[argIndex])
        argIndex++
        while (argIndex < safeArgs.size) {
            builder.append(", ")
            builder.append(safeArgs[argIndex])
            argIndex++
        }
        builder.append(']')
    }

    return builder.toString()
}


fun Buffer.writeEcPoint(point: ECPoint, fieldSize: Int) {
    val pointData = Buffer()
    // The point is built in a separate buffer first so its total size can be written as a one-byte
    // length prefix. For a 256-bit field that is 1 + 32 + 32 = 65.
    pointData.writeByte(4) // uncompressed point indicator

    val xBytes = point.affineX.toByteArray()
    pointData.writePaddedBytes(xBytes, fieldSize)
    val yBytes = point.affineY.toByteArray()
    pointData.writePaddedBytes(yBytes, fieldSize)

    writeByte(pointData.remaining.toInt().toByte())
    writePacket(pointData)
}


fun Buffer.writeHandshakeHeader(type: TLSHandshakeType, size: Int) {
    if (size > 0xFFFFFF) {
        throw TLSException("TLS handshake size limit exceeded: $size")
    }
    // Write handshake header
    val sizeAndType = (type.code shl 24) or size
    // The type takes the top byte and the size the low 24 bits, hence the 0xFFFFFF limit above:
    // type 1 with size 0x200 becomes 0x01000200.
    writeInt(sizeAndType)
}


@OptIn(InternalAPI::class)
suspend fun ByteWriteChannel.sendAndFlush(record: BooleanMessage) {
    // Build TLS record header
    writeByte(record.type.code.toByte())
    // The 5-byte record header is the type, the major version 3, the minor version from the
    // record, and a 2-byte length of the remaining packet bytes.
    writeByte(3) // protocol major version
    writeByte(record.version.code.toByte())

    val length = record.packet.remaining.toInt().toShort()
    writeBuffer.writeShort(length)
    // The header may be flushed before the body is written. The final `flush` then pushes the
    // packet.
    flushIfNeeded()

    writePacket(record.packet)
    flush()
}
