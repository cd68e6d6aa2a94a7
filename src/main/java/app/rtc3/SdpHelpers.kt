package app.rtc3

// The WHEP client's SDP steps as the top-level calls of its offer observer.
internal fun normalizeSdp(sdp: String): String = WhepClient.ensureCrlf(sdp)

internal fun splitSdpLines(sdp: String): ArrayList<String> = WhepClient.sdpLines(sdp)

internal fun buildAudioSdpSummary(client: WhepClient, sdp: String): String = client.describeAudioPayloads(sdp)

internal fun formatSdpForLog(title: String, sdp: String, withLines: Boolean): String = SdpLogFormatter.describe(title, sdp, withLines)

internal fun handleDecoderError(client: WhepClient, config: WhepConfig, message: String) = client.handleRemoteDescriptionFailure(config, message)
