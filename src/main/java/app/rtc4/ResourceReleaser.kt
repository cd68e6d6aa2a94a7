/*
 * Tears down a call's media objects after its job ends, then posts onComplete to the main handler.
 * The order is fixed: join the job, wait for peer holders, and, when an AudioBinding is given,
 * poll until no holder operations are pending; then dispose tracks before their sources and the
 * factory, release the audio device or the binding, and release EGL last. onComplete is posted
 * even when a disposal throws.
 */
package app.rtc4

import app.audio2.AudioBinding
import app.rtc3.WhipHelper.logInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule

internal suspend fun releaseResources(
    job: Job,
    call: RtcCallCore,
    peer: AudioBinding?,
    videoTrack: VideoTrack?,
    videoSource: VideoSource?,
    audioTrack: AudioTrack?,
    audioSource: AudioSource?,
    factory: PeerConnectionFactory?,
    adm: AudioDeviceModule?,
    eglBase: EglBase?,
    onComplete: () -> Unit,
) {
    val main = call.mainHandler
    job.join()
    call.awaitPeerHolders(5000L)
    
    // Wait for pending holder operations before tryRelease
    if (peer != null) {
        // Polls every 100 ms with no upper limit.
        while (call.pendingHolders.get() > 0) {
            delay(100L)
        }
    }

    try {
        try {
            videoTrack?.dispose()
            videoSource?.dispose()
            audioTrack?.dispose()
            audioSource?.dispose()
            factory?.dispose()
            // With a binding the ADM is not released here; tryRelease is retried every 100 ms
            // until it reports success.
            if (peer == null) {
                adm?.release()
            } else {
                while (!peer.tryRelease()) {
                    delay(100L)
                }
            }
            eglBase?.release()
        } catch (e: Exception) {
            logInfo("RtcCallCore", "Error during deferred factory/EGL release: ${e.message}")
        }
    } finally {
        main.post { onComplete() }
    }
}
