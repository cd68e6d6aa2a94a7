/*
 * Handles the result of creating a WebRTC offer by rewriting its SDP and applying it as the local
 * description. Every audio m-line is reordered so Opus payload types come first. The first video
 * section keeps only H264 payloads, ordered by SourceNameComparator, each followed by its RTX
 * payloads. The connection is touched only while the PeerConnectionHolder is acquired, and it is
 * released in finally; the set result goes to WhipSdpObserver. If the offer has no video section,
 * a video m-line without payloads, or no H264 payloads, only the audio reordering is applied.
 */
package app.rtc3

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.math.min

/**
 * The constructor values are not used here except to pass them on to WhipSdpObserver and
 * reportSdpFailure, and to check the session.
 */
class OfferSdpObserver(
    private val owner: WhipClient,
    private val requestId: Long,
    private val startTime: Long,
    private val sendAfterSet: Boolean,
    private val pcHolder: PeerConnectionHolder,
    private val callback: HttpRoute
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription?) {
        // Results for a request that is no longer the active session are dropped.
        if (!owner.isActiveSession(requestId)) return
        WhipHelper.logInfo("WhipClient", "Create offer success")
        if (description == null) {
            owner.reportSdpFailure(requestId, startTime, sendAfterSet, "CREATE_OFFER", "null SessionDescription")
            return
        }
        // Never true, so the SDP dump stays off.
        if (min(5, 5) <= 1) {
            WhipHelper.logInfo("WhipClient", IceSdpUtils.describeSdp("WHIP offer created", description.description, false))
        }
        var sdpPayload = description.description
        // Line endings are normalized to LF and trailing newlines are stripped, so splitting
        // leaves no empty last line.
        sdpPayload = sdpPayload.replace("\r\n", "\n").trimEnd('\n')
        val sdpLines = sdpPayload.split("\n").toMutableList()
        var i = 0
        // Each audio m-section is scanned once. i jumps to sectionEnd, so the next loop pass
        // starts at the following m-line.
        while (i < sdpLines.size) {
            if (!sdpLines[i].startsWith("m=audio ")) {
                i++
                continue
            }
            val sectionStart = i + 1
            var sectionEnd = sectionStart
            while (sectionEnd < sdpLines.size && !sdpLines[sectionEnd].startsWith("m=")) {
                sectionEnd++
            }
            // The first three tokens are media, port and protocol; the rest are payload types.
            val tokens = sdpLines[i].trim().split(Regex("\\s+"))
            val rtpmapLines = sdpLines.subList(sectionStart, sectionEnd).filter { it.startsWith("a=rtpmap:") }
            // Collects payload types whose rtpmap encoding name is opus, ignoring case. For
            // example, "a=rtpmap:111 opus/48000/2" yields "111".
            val opusPts = rtpmapLines
                .map { it.removePrefix("a=rtpmap:").trim() }
                .mapNotNull { entry ->
                    val parts = entry.split(Regex("\\s+"))
                    val pt = parts.getOrNull(0)
                    val codec = parts.getOrNull(1)?.split("/")?.getOrNull(0)
                    if (pt != null && codec.equals("opus", ignoreCase = true)) {
                        pt
                    } else {
                        null
                    }
                }
                .toSet()
            if (opusPts.isNotEmpty()) {
                val header = tokens.take(3)
                val payloads = tokens.drop(3)
                val payloadsOpus = payloads.filter { it in opusPts }
                val payloadsRest = payloads.filter { it !in opusPts }
                // For example, "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 9" with Opus on 111 becomes
                // "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9". Order within each group is kept.
                val updatedPayloads = payloadsOpus + payloadsRest
                sdpLines[i] = (header + updatedPayloads).joinToString(" ")
            }
            i = sectionEnd
        }
        // Joined back with CRLF plus a trailing CRLF. Splitting this again leaves an empty last
        // element, so the final join below still ends with CRLF.
        val sdpOpusFirst = sdpLines.joinToString("\r\n", postfix = "\r\n")
        val fixedLines = sdpOpusFirst.split("\r\n").toMutableList()
        // Only the first m=video section is rewritten.
        val videoStart = fixedLines.indexOfFirst { it.startsWith("m=video") }
        if (videoStart == -1) {
            val fixed = WhipClient.ensureCrlf(sdpOpusFirst)
            val answerDesc = SessionDescription(description.type, WhipClient.ensureCrlf(fixed))
            if (owner.sessionConfig.verboseSdpLog) {
                if (min(5, 5) <= 1) {
                    WhipHelper.logInfo(
                        "WhipClient",
                        IceSdpUtils.describeSdp("WHIP offer to send", answerDesc.description, false)
                    )
                }
            }
            var applied = false
            if (pcHolder.acquire()) {
                try {
                    if (!pcHolder.disposed) {
                        pcHolder.connection.setLocalDescription(
                            WhipSdpObserver(owner, requestId, callback, answerDesc, startTime, sendAfterSet, pcHolder),
                            answerDesc
                        )
                        applied = true
                    }
                } finally {
                    pcHolder.release()
                }
            }
            if (!applied) {
                WhipHelper.logInfo("WhipClient", "PC holder closed before setLocalDescription")
            }
            return
        }
        val videoLine = fixedLines[videoStart]
        val videoTokens = videoLine.split(" ")
        // An m-line with three or fewer tokens lists no payload types.
        if (videoTokens.size <= 3) {
            val fixed = WhipClient.ensureCrlf(sdpOpusFirst)
            val answerDesc = SessionDescription(description.type, WhipClient.ensureCrlf(fixed))
            if (owner.sessionConfig.verboseSdpLog) {
                if (min(5, 5) <= 1) {
                    WhipHelper.logInfo(
                        "WhipClient",
                        IceSdpUtils.describeSdp("WHIP offer to send", answerDesc.description, false)
                    )
                }
            }
            var applied = false
            if (pcHolder.acquire()) {
                try {
                    if (!pcHolder.disposed) {
                        pcHolder.connection.setLocalDescription(
                            WhipSdpObserver(owner, requestId, callback, answerDesc, startTime, sendAfterSet, pcHolder),
                            answerDesc
                        )
                        applied = true
                    }
                } finally {
                    pcHolder.release()
                }
            }
            if (!applied) {
                WhipHelper.logInfo("WhipClient", "PC holder closed before setLocalDescription")
            }
            return
        }
        var videoEnd = videoStart + 1
        while (videoEnd < fixedLines.size && !fixedLines[videoEnd].startsWith("m=")) {
            videoEnd++
        }
        val header = videoTokens.take(3)
        val rest = videoTokens.drop(3)
        // A payload counts as H264 when its rtpmap line inside the video section mentions H264.
        val h264Codecs = rest.filter { pt ->
            val rtpmap = WhipClient.findRtpmapLine(videoStart + 1, videoEnd, pt, fixedLines)
            rtpmap?.contains("H264", ignoreCase = true) == true
        }.toSet()

        // Without H264 payloads the video section is left unchanged
        if (h264Codecs.isEmpty()) {
            val fixed = WhipClient.ensureCrlf(sdpOpusFirst)
            val answerDesc = SessionDescription(description.type, WhipClient.ensureCrlf(fixed))
            if (owner.sessionConfig.verboseSdpLog) {
                if (min(5, 5) <= 1) {
                    WhipHelper.logInfo(
                        "WhipClient",
                        IceSdpUtils.describeSdp("WHIP offer to send", answerDesc.description, false)
                    )
                }
            }
            var applied = false
            if (pcHolder.acquire()) {
                try {
                    if (!pcHolder.disposed) {
                        pcHolder.connection.setLocalDescription(
                            WhipSdpObserver(owner, requestId, callback, answerDesc, startTime, sendAfterSet, pcHolder),
                            answerDesc
                        )
                        applied = true
                    }
                } finally {
                    pcHolder.release()
                }
            }
            if (!applied) {
                WhipHelper.logInfo("WhipClient", "PC holder closed before setLocalDescription")
            }
            return
        }

        // Maps each H264 payload to the RTX payloads whose fmtp apt points at it. For example,
        // "a=fmtp:97 apt=96" with 96 as H264 gives 96 -> [97]. RTX payloads for other codecs, or
        // with no apt, are left out.
        val rtxByApt = mutableMapOf<String, MutableList<String>>()
        for (pt in rest) {
            val rtpmapLine = WhipClient.findRtpmapLine(videoStart + 1, videoEnd, pt, fixedLines)
            if (rtpmapLine != null && rtpmapLine.contains("rtx", ignoreCase = true)) {
                val fmtpLine = WhipClient.findFmtpLine(videoStart + 1, videoEnd, pt, fixedLines)
                val apt = fmtpLine?.substringAfter("apt=", "")?.substringBefore(";")?.trim()
                if (apt != null && h264Codecs.contains(apt)) {
                    rtxByApt.getOrPut(apt) { mutableListOf() }.add(pt)
                }
            }
        }
        // Pairing with the original index makes ties in the comparator keep the m-line order. The
        // comparator gets its own copy of the lines.
        val sortedH264 = h264Codecs.withIndex()
            .sortedWith(SourceNameComparator(owner, ArrayList(fixedLines), videoStart, videoEnd).thenBy { it.index })
            .map { it.value }
        // Each H264 payload is followed by its RTX payloads. For example, H264 96 and 98 with RTX
        // 97 and 99 give "96 97 98 99".
        val allowed = ArrayList<String>()
        for (codec in sortedH264) {
            val ordered = listOf(codec) + (rtxByApt[codec] ?: emptyList())
            allowed.addAll(ordered)
        }
        fixedLines[videoStart] = header.joinToString(" ") + " " + allowed.joinToString(" ")
        // Only rtpmap, fmtp and rtcp-fb lines for payloads that were offered but not kept are
        // removed. Lines for payloads absent from the m-line stay.
        val offeredPts = rest.toSet()
        val keepSet = allowed.toSet()
        val toRemove = mutableListOf<Int>()
        for (idx in videoStart + 1 until videoEnd) {
            val line = fixedLines[idx]
            when {
                line.startsWith("a=rtpmap:") -> {
                    val pt = line.removePrefix("a=rtpmap:").substringBefore(" ")
                    if (pt in offeredPts && pt !in keepSet) {
                        toRemove.add(idx)
                    }
                }
                line.startsWith("a=fmtp:") -> {
                    val pt = line.removePrefix("a=fmtp:").substringBefore(" ")
                    if (pt in offeredPts && pt !in keepSet) {
                        toRemove.add(idx)
                    }
                }
                line.startsWith("a=rtcp-fb:") -> {
                    val pt = line.removePrefix("a=rtcp-fb:").substringBefore(" ")
                    if (pt in offeredPts && pt !in keepSet) {
                        toRemove.add(idx)
                    }
                }
            }
        }
        // Removing from the highest index down keeps the lower indices valid.
        for (idx in toRemove.sortedDescending()) {
            fixedLines.removeAt(idx)
        }
        val fixed = WhipClient.ensureCrlf(fixedLines.joinToString("\r\n"))
        val answerDesc = SessionDescription(description.type, WhipClient.ensureCrlf(fixed))
        if (owner.sessionConfig.verboseSdpLog) {
            if (min(5, 5) <= 1) {
                WhipHelper.logInfo(
                    "WhipClient",
                    IceSdpUtils.describeSdp("WHIP offer to send", answerDesc.description, false)
                )
            }
        }
        var applied = false
        if (pcHolder.acquire()) {
            try {
                if (!pcHolder.disposed) {
                    pcHolder.connection.setLocalDescription(
                        WhipSdpObserver(owner, requestId, callback, answerDesc, startTime, sendAfterSet, pcHolder),
                        answerDesc
                    )
                    applied = true
                }
            } finally {
                pcHolder.release()
            }
        }
        if (!applied) {
            WhipHelper.logInfo("WhipClient", "PC holder closed before setLocalDescription")
        }
    }

    /**
     * The setLocalDescription result is handled by WhipSdpObserver, not by this observer.
     */
    override fun onSetSuccess() = Unit

    override fun onCreateFailure(error: String?) {
        // An offer creation failure is passed on with the CREATE_OFFER stage.
        owner.reportSdpFailure(requestId, startTime, sendAfterSet, "CREATE_OFFER", error)
    }

    override fun onSetFailure(error: String?) {
        // Set failures are only logged, and only while the request is still the active session.
        if (!owner.isActiveSession(requestId)) {
            return
        }
        WhipHelper.logWarn("WhipClient", "Create offer set failure: " + error)
    }
}
