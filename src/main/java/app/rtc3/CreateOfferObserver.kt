/*
 * Handles the asynchronous result of a WHEP createOffer call. When a still-current session gets an
 * offer, the SDP is rewritten so the preferred audio codec is listed first, a
 * SetLocalDescriptionObserver is built carrying the route, fallback route, loopback and relay
 * flags and start time, and the rewritten offer is set as the local description on the holder's
 * connection. A null offer or a createOffer failure goes to handleDecoderError. Every callback
 * first checks that the session is still current, so results from a replaced session are dropped.
 */
package app.rtc3

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Observer for the WHEP createOffer call: moves the preferred audio codec to the front of the
 * m=audio line and sets the resulting offer as the local description.
 */
internal class CreateOfferObserver(
    private val sessionId: Long,
    private val client: WhepClient,
    private val config: WhepConfig,
    private val holder: PeerConnectionHolder,
    private val sendOptions: HttpRoute,
    private val useLoopback: Boolean,
    private val useRelay: Boolean,
    private val fallbackOptions: HttpRoute?,
    private val startTime: Long,
) : SdpObserver {

    override fun onCreateSuccess(description: SessionDescription?) {
        val c = client
        // Callbacks arrive asynchronously, so a session that is no longer current returns here
        // before touching the client or reporting anything.
        if (!WhepPlayJob.isSessionCurrent(c, sessionId)) {
            WhipHelper.logInfo("WhepClient", "Session $sessionId expired, ignoring createOffer callback")
            return
        }

        WhipHelper.logVerbose("WhepClient", "Create offer success for WHEP [session=$sessionId]")
        if (description == null) {
            WhipHelper.logWarn("WhepClient", "Create offer returned null SessionDescription")
            // With no SDP there is nothing to set locally, so this is reported as a decoder error
            // and the offer path ends.
            handleDecoderError(c, config, "CreateOffer returned null SDP")
            return
        }

        // The SDP logs below only run when the minimum log level is verbose.
        if (config.verboseSdpLog && minOf(5, 5) <= 1) {
            WhipHelper.logVerbose(
                "WhepClient",
                "WHEP SDP offer original audio codec order: ${buildAudioSdpSummary(c, description.description)}",
            )
        }
        // Example: with "m=audio 9 UDP/TLS/RTP/SAVPF 111 96", "a=rtpmap:111 opus/48000/2" and
        // "a=rtpmap:96 MPEG4-GENERIC/48000/2", the m-line becomes "m=audio 9 UDP/TLS/RTP/SAVPF 96
        // 111".
        val preferredSdp = normalizeSdp(preferAudioCodecInSdp(description.description))
        // Keeps the original description type and swaps in only the rewritten SDP text.
        val offerDescription = SessionDescription(description.type, preferredSdp)
        if (config.verboseSdpLog) {
            if (minOf(5, 5) <= 1) {
                WhipHelper.logVerbose(
                    "WhepClient",
                    "WHEP SDP offer final audio codec order: ${buildAudioSdpSummary(c, offerDescription.description)}",
                )
            }
            if (minOf(5, 5) <= 1) {
                WhipHelper.logVerbose(
                    "WhepClient",
                    formatSdpForLog("WHEP offer to send after audio codec preference", offerDescription.description, false),
                )
            }
        }

        // sessionId, client, route, offer, config, loopback, relay, fallback route, holder, start time
        val observer = SetLocalDescriptionObserver(
            sessionId, c, sendOptions, offerDescription, config, useLoopback, useRelay, fallbackOptions, holder, startTime,
        )
        // The connection is used only after a successful acquire and only while the holder is not
        // disposed. The finally block releases it even if setLocalDescription throws.
        val didAcquireForLocalDescription = holder.acquire()
        var didSetLocalDescription = false
        try {
            if (didAcquireForLocalDescription && !holder.disposed) {
                holder.connection.setLocalDescription(observer, offerDescription)
                didSetLocalDescription = true
            }
        } finally {
            if (didAcquireForLocalDescription) {
                holder.release()
            }
        }
        // If the set was skipped, the session is left without a local description, and this is
        // only logged, not reported as an error.
        if (!didSetLocalDescription) {
            WhipHelper.logInfo("WhepClient", "Session $sessionId holder closed before setLocalDescription")
            return
        }
    }

    override fun onCreateFailure(error: String?) {
        val c = client
        // A failure for a stale session is ignored without logging.
        if (!WhepPlayJob.isSessionCurrent(c, sessionId)) return
        WhipHelper.logWarn("WhepClient", "Create offer failure for WHEP: $error")
        handleDecoderError(c, config, "CreateOffer: $error")
    }

    override fun onSetSuccess() {
        // No-op: this observer only handles createOffer.
    }

    /**
     * A set failure is only logged here and is not treated as a decoder error.
     */
    override fun onSetFailure(error: String?) {
        if (!WhepPlayJob.isSessionCurrent(client, sessionId)) return
        WhipHelper.logWarn("WhepClient", "Create offer set failure: $error")
    }

    /** Prefers MPEG4-GENERIC, falls back to opus, otherwise leaves the codec order unchanged. */
    private fun preferAudioCodecInSdp(sdp: String): String =
        preferAudioCodec(sdp, "MPEG4-GENERIC") ?: preferAudioCodec(sdp, "opus") ?: normalizeSdp(sdp)

    /**
     * Moves the payload types of [codec] to the front of the m=audio line.
     * Returns null when the SDP has an m=audio line but no rtpmap entry for [codec].
     */
    private fun preferAudioCodec(sdp: String, codec: String): String? {
        val lines = splitSdpLines(sdp)
        val audioLineIndex = lines.indexOfFirst { it.startsWith("m=audio") }
        // With no m=audio line, the normalized SDP is returned rather than null, so the opus
        // attempt in preferAudioCodecInSdp never runs.
        if (audioLineIndex == -1) return normalizeSdp(sdp)

        // Maps each payload type to its encoding name, for example "a=rtpmap:111 opus/48000/2"
        // gives "111" → "opus". It scans every media section, and a repeated payload type keeps
        // its last mapping.
        val codecByPayload = LinkedHashMap<String, String>()
        for (line in lines) {
            if (line.startsWith("a=rtpmap:")) {
                val parts = line.substringAfter("a=rtpmap:").split(" ")
                if (parts.size >= 2) {
                    codecByPayload[parts[0].trim()] = parts[1].substringBefore("/").trim()
                }
            }
        }
        // The match ignores case, so "mpeg4-generic" also counts as MPEG4-GENERIC.
        val preferred = codecByPayload.filterValues { it.equals(codec, ignoreCase = true) }.keys.toSet()
        // Null tells the caller to try the next codec.
        if (preferred.isEmpty()) return null

        val fields = lines[audioLineIndex].split(" ")
        // The first three fields are media, port and protocol; any later fields are payload types.
        // With no payload types, the m-line is left as it is.
        if (fields.size > 3) {
            val header = fields.take(3).joinToString(" ")
            val payloadTypes = fields.drop(3)
            val ordered = ArrayList<String>()
            for (payloadType in payloadTypes) {
                // The first pass puts the preferred payload types first, in their existing
                // relative order.
                if (payloadType in preferred && payloadType !in ordered) {
                    ordered.add(payloadType)
                }
            }
            // The second pass appends the remaining types in their original order, so a payload
            // type repeated on the line appears only once.
            for (payloadType in payloadTypes) {
                if (payloadType !in ordered) {
                    ordered.add(payloadType)
                }
            }
            lines[audioLineIndex] = header + " " + ordered.joinToString(" ")
        }
        // Lines are rejoined with CRLF, the SDP line separator.
        return normalizeSdp(lines.joinToString("\r\n"))
    }
}
