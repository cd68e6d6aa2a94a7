package app.rtc3

/** Formats an SDP for the verbose log: a title with the line count, then every line when [withLines] is set. */
object SdpLogFormatter {
    /** The offer a WHEP client sends, with its lines. */
    fun describeOffer(sdp: String): String = describe("WHEP offer", sdp, true)

    fun describe(title: String, sdp: String, withLines: Boolean): String {
        val lines = WhepClient.sdpLines(sdp)
        val builder = StringBuilder(title).append(" (").append(lines.size).append(" lines)")
        if (withLines) {
            for (line in lines) builder.append('\n').append(line)
        }
        return builder.toString()
    }
}
