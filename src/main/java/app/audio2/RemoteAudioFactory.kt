/*
 * Returns null when the holder cannot be acquired. If building the PCM source throws, the holder
 * is released and the error rethrown. If the holder turns out to be disposed right after wrapping,
 * the resource is closed at once and null is returned.
 */
package app.audio2

import app.rtc3.OnceCloseable
import app.rtc3.PeerConnectionHolder
import com.pedro.library.base.h_2
import org.webrtc.AudioTrack
import org.webrtc.SellyRemoteAudioPcm

object RemoteAudioFactory {
    fun createRemoteAudio(
        holder: PeerConnectionHolder,
        track: AudioTrack,
        enabled: Boolean
    ): ResourceHandle? {
        var resource: OnceCloseable? = null
        if (holder.acquire()) {
            val pcm = try {
                SellyRemoteAudioPcm(track, enabled)
            } catch (t: Throwable) {
                holder.release(); throw t
            }
            resource = OnceCloseable(pcm, h_2(18, pcm, holder))
            if (holder.disposed) {
                resource.close()
                resource = null
            }
        }
        return resource?.let(::ResourceHandle)
    }
}
