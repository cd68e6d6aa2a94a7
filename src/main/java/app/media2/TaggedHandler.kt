package app.media2

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import org.json.JSONException
import passkeyapi.PasskeyError
import passkeyapi.ReplyWrapper
import passkeys.MultiHolder
import app.rtc3.PlayerState
import app.rtc3.WhepClient
import rtc.stats.RtcStatsListener
import rtc.stats.RtcStatsSnapshot

/**
 * Credential Manager callback of one credentials channel call; kind picks the request:
 * 13 a passkey sign-in (the assertion is parsed and sent), 14 a cleared credential state
 * (answered with null). Failures are sent through the reply's error form.
 */
class TaggedHandler<R, E : Any>(@JvmField val owner: Any, @JvmField val kind: Int) : CredentialManagerCallback<R, E>, RtcStatsListener {

    /** Kinds 13 and 14: the reply of the credentials channel call. */
    val callback: ReplyWrapper get() = owner as ReplyWrapper

    /**
     * Kind 24: the WHEP player's stats listener (owner is the WhepClient). Each downlink sample
     * is reported to the player as a Playing state with the stats as extras, the way
     * WhipQoeReporter reports uplink samples as Publishing.
     */
    override fun onStats(rtcStatsSnapshot: RtcStatsSnapshot) {
        val client = owner as WhepClient
        val downlink = rtcStatsSnapshot.downlink
        client.reportState(
            PlayerState.SCPlayerStatePlaying,
            "stats",
            mapOf(
                "protocol" to "whep",
                "fps" to downlink.fps,
                "rtt_ms" to rtcStatsSnapshot.rttMs,
                "bitrate_kbps" to downlink.videoBitrateKbps + downlink.audioBitrateKbps,
                "video_bitrate_kbps" to downlink.videoBitrateKbps,
                "audio_bitrate_kbps" to downlink.audioBitrateKbps,
                "width" to downlink.width,
                "height" to downlink.height,
                "video_codec" to downlink.videoCodec,
                "audio_codec" to downlink.audioCodec,
                "frames_decoded" to downlink.framesDecoded,
            )
        )
    }

    override fun onResult(result: R) {
        when (kind) {
            13 -> {
                val credential = (result as GetCredentialResponse).credential
                if (credential !is PublicKeyCredential) {
                    callback.fail(Exception("Credential is of type " + credential.javaClass.name +
                        ", but should be of type PublicKeyCredential"))
                    return
                }
                try {
                    val assertion = MultiHolder.parseAuthentication(credential.authenticationResponseJson)
                    callback.results.add(0, assertion)
                    callback.channelReply.reply(callback.results)
                } catch (e: JSONException) {
                    callback.fail(e)
                }
            }
            else -> callback.onSuccess()
        }
    }

    override fun onError(e: E) {
        if (e !is GetCredentialException) {
            callback.fail(e as Throwable)
            return
        }
        // The same codes the restore and create callbacks use for these outcomes.
        val error = when {
            e is GetCredentialCancellationException -> PasskeyError("cancelled", e.message, "")
            e is NoCredentialException -> PasskeyError("android-no-credential", e.message, "")
            e.message == "[15] Flow has timed out." ->
                PasskeyError("android-timeout", e.message, "Passkey operation timed out, please try again")
            else -> PasskeyError("android-unhandled: " + e.type, e.message, e.errorMessage)
        }
        callback.fail(error)
    }
}
