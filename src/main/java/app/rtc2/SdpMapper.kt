package app.rtc2

import androidx.camera.core.ImageProxy
import app.buffer.getBufferSize
import app.buffer.writeAll
import app.call.ui.PresentationState
import app.channel2.SlotPlacement
import app.rtc3.IceSdpUtils
import app.rtc3.RawPair
import app.rtc3.RemoteScreenShare
import app.rtc3.RtcSession
import app.rtc5.ErrorReporter
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.io.Buffer
import org.webrtc.RtpCapabilities

/**
 * Each kind selects one unrelated mapping in invoke. An argument of the wrong type fails its cast
 * with ClassCastException.
 */
class SdpMapper(
    val kind: Int,
) : Function1<Any?, Any?> {
    /**
     * These three secondary constructors discard all their arguments and keep only the fixed kind.
     */
    constructor(first: Int, second: Int, text: String, session: RtcSession) : this(6)

    constructor(id: Long, text: String, session: RtcSession) : this(4)

    constructor(share: RemoteScreenShare, text: String, session: RtcSession) : this(5)

    /** The header that kind 0 writes behind its length; empty unless given. */
    private var header = Buffer()

    constructor(header: Buffer) : this(0) {
        this.header = header
    }

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    override fun invoke(p0: Any?): Any? =
        when (kind) {
            0 -> {
                val record = p0 as Buffer
                // The length prefix is three bytes. For len 0x012345 the byte 0x01 goes first,
                // then the short 0x2345. Bits above 24 are dropped by the masks.
                val len = header.getBufferSize().toInt()
                record.writeByte((len ushr 16 and 0xFF).toByte())
                record.writeShort((len and 0xFFFF).toShort())
                // The header bytes follow their length, so the prefix has to be written before
                // them.
                record.writeAll(header)
                Unit
            }
            1 -> {
                // Kinds 1, 2, 4, 6, 7, 27 and 28 only check the argument type and return Unit.
                val it = p0 as Buffer
            }
            2 -> {
                val e = p0 as Result<*>
            }
            3 -> {
                // A Byte formats as two hex digits of its unsigned value, so -1 gives "ff" and 10
                // gives "0a".
                val it = p0 as Byte
                "%02x".format(it)
            }
            4 -> {
                val it = p0 as ErrorReporter
            }
            5 -> {
                // This receiver type never occurs at runtime: null fails the parameter check, anything else the cast
                p0 ?: throw NullPointerException("\$this\$dispatchToRemoteScreenShare")
                throw ClassCastException()
            }
            6 -> {
                val it = p0 as ErrorReporter
            }
            7 -> {
                val it = p0 as ErrorReporter
            }
            8 -> {
                val it = p0 as RawPair
                it.rawPair
            }
            9 -> {
                // Form-encodes one pair. Key "a b" and value "x&y" give "a+b=x%26y". A non-String
                // key or value fails the cast.
                val (k, v) = p0 as Map.Entry<*, *>
                "${URLEncoder.encode(
                    k as String,
                    StandardCharsets.UTF_8.toString(),
                )}=${URLEncoder.encode(v as String, StandardCharsets.UTF_8.toString())}"
            }
            10 -> {
                val it = p0 as String
                it.trim()
            }
            11 -> {
                val it = p0 as String
                it.isNotEmpty()
            }
            12 -> {
                val it = p0 as String
                it.startsWith(
                    prefix = "m=",
                )
            }
            13 -> {
                val it = p0 as String
                // "m=audio 9 UDP/TLS/RTP/SAVPF 111" gives "audio". A line without "m=" keeps its
                // own text up to the first space.
                it
                    .substringAfter(
                        delimiter = "m=",
                    ).substringBefore(
                        delimiter = ' ',
                    )
            }
            14 -> {
                val it = p0 as String
                // Unlike kind 11, this also drops lines that hold only whitespace.
                it.isNotBlank()
            }
            15 -> {
                val it = p0 as String
                it.startsWith(prefix = "a=rtpmap:")
            }
            16 -> {
                val it = p0 as String
                // "a=rtpmap:111 opus/48000/2" gives "opus". A line with no space yields an empty
                // string, so the result is null.
                val codec = it.substringAfter(delimiter = ' ', missingDelimiterValue = "")
                val mime = codec.substringBefore(delimiter = '/', missingDelimiterValue = codec).trim()
                mime.ifEmpty { null }
            }
            17 -> {
                val it = p0 as String
                // Locale.ROOT keeps the result independent of the device locale, such as Turkish
                // dotted and dotless i.
                it.uppercase(
                    locale = Locale.ROOT,
                )
            }
            18 -> {
                val it = p0 as String
                // Lines without "candidate:" after "a=" go straight to the connection-address
                // fallback below.
                val candidateLine =
                    it
                        .substringAfter(
                            delimiter = "a=",
                        ).takeIf { value: String ->
                            value.startsWith(
                                prefix = "candidate:",
                                ignoreCase = true,
                            )
                        }
                val parsedCandidate =
                    candidateLine
                        ?.split("\\s+".toRegex())
                        ?.let { parts ->
                            val address =
                                parts
                                    .getOrNull(
                                        index = 4,
                                    )?.takeUnless { value -> IceSdpUtils.isUnspecifiedAddress(value) }
                                    ?: return@let null
                            // A missing or blank port discards the candidate, as a missing or
                            // unspecified address does. Protocol and type fall back to "unknown"
                            // instead.
                            val port =
                                parts
                                    .getOrNull(
                                        index = 5,
                                    )?.takeUnless { value -> value.isBlank() }
                                    ?: return@let null
                            val protocol =
                                parts
                                    .getOrNull(
                                        index = 2,
                                    )?.lowercase(
                                        locale = Locale.ROOT,
                                    )?.takeUnless { value -> value.isBlank() }
                                    ?: "unknown"
                            // Without a "typ" entry the index is -1, so the lookup falls on the first part
                            val candidateType =
                                parts
                                    .getOrNull(
                                        index =
                                            parts.indexOfFirst { part: String ->
                                                part.equals(
                                                    other = "typ",
                                                    ignoreCase = true,
                                                )
                                            } + 1,
                                    )?.ifBlank { "unknown" } ?: "unknown"
                            val maskedAddress = IceSdpUtils.maskAddress(address = address)
                            "$maskedAddress:$port/$protocol/$candidateType"
                        }
                // In the fallback, group 1 of connectionPattern is returned as "c=<masked>" only
                // if it is present, not unspecified and masks to non-null. Otherwise the line maps
                // to null.
                parsedCandidate
                    ?: if (
                        IceSdpUtils.connectionPattern
                            .find(
                                input = it,
                            )?.groupValues
                            ?.getOrNull(1)
                            ?.takeUnless { value -> IceSdpUtils.isUnspecifiedAddress(value) }
                            ?.let { value -> IceSdpUtils.maskAddress(address = value) } != null
                        ) {
                        "c=${(IceSdpUtils.connectionPattern.find(
                            input = it,
                        )?.groupValues
                            ?.getOrNull(1)
                            ?.takeUnless { value -> IceSdpUtils.isUnspecifiedAddress(value) }
                            ?.let { value -> IceSdpUtils.maskAddress(address = value) })}"
                    } else {
                        null
                    }
            }
            19 -> {
                // Gives "name/payloadType/mode", with an empty mode when that parameter is absent.
                // Kind 21 produces the same string.
                val it = p0 as RtpCapabilities.CodecCapability
                "${it.name}/${it.preferredPayloadType}/${it.parameters?.get(
                    key = "mode",
                ) ?: ""}"
            }
            20 -> {
                // URI throws on malformed text, toURL on a relative URI, and the cast fails for
                // non-HTTP schemes. openConnection does not connect yet.
                val it = p0 as String
                URI(it)
                    .toURL()
                    .openConnection() as HttpURLConnection
            }
            21 -> {
                val it = p0 as RtpCapabilities.CodecCapability
                "${it.name}/${it.preferredPayloadType}/${it.parameters?.get(
                    key = "mode",
                ) ?: ""}"
            }
            22 -> {
                // {"Accept": ["a","b"]} gives "Accept=a|b". A null key prints "<status>" and a
                // null list an empty value.
                val (k, v) = p0 as Map.Entry<*, *>
                "${k as String? ?: "<status>"}=${(v as List<*>? ?: emptyList<Any?>()).joinToString(
                    separator = "|",
                )}"
            }
            23 -> {
                // This parameter type never occurs at runtime: null fails the parameter check, anything else the cast
                p0 ?: throw NullPointerException("it")
                throw ClassCastException()
            }
            24 -> {
                // This parameter type never occurs at runtime: null fails the parameter check, anything else the cast
                p0 ?: throw NullPointerException("it")
                throw ClassCastException()
            }
            25 -> {
                val it = p0 as ImageProxy
                // With no sink set, the frame is not forwarded and nothing else happens.
                PresentationState.systemCallApi?.consumeDirectByteBuffer(it)
                Unit
            }
            26 -> {
                // A null placement still formats, as "null:null:uid=null:userId=null".
                val it = p0 as SlotPlacement?
                "${it?.slotId}:${it?.role}:uid=${it?.remoteUid}:userId=${it?.remoteUserId}"
            }
            27 -> {
                val it = p0 as Result<*>
            }
            28 -> {
                val it = p0 as Result<*>
            }
            else -> {
                val it = p0 as Byte
                "%02x".format(it)
            }
        }
}
