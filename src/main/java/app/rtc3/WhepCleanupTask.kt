/*
 * Waits on pending holders with a 5000 limit, then releases the peer connection factory, audio
 * device module and EGL context in that order, logging each one present.
 */
package app.rtc3

import app.audio2.ModeLease
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule

suspend fun WhepClient.releaseCleanupResources(
    peerConnectionFactory: PeerConnectionFactory?,
    audioDeviceModule: AudioDeviceModule?,
    eglBase: EglBase?,
    modeLease: ModeLease?,
    continuation: (() -> Unit)?
) {
    awaitPendingHolders(5000L)
    try {
        // An Exception in one release skips the releases after it, and it is logged rather than
        // rethrown.
        try {
            peerConnectionFactory?.dispose()
            peerConnectionFactory?.let { WhipHelper.logInfo("WhepClient", "PeerConnectionFactory disposed") }
            audioDeviceModule?.release()
            audioDeviceModule?.let { WhipHelper.logInfo("WhepClient", "AudioDeviceModule released") }
            eglBase?.release()
            eglBase?.let { WhipHelper.logInfo("WhepClient", "Local EglBase released") }
        } catch (e: Exception) {
            WhipHelper.logError("WhepClient", "Error in cleanup resource release", e)
        }
    } finally {
        // After the release attempt, whether it succeeded or threw, the lease is closed and the
        // continuation is run.
        modeLease?.close()
        continuation?.invoke()
    }
}
