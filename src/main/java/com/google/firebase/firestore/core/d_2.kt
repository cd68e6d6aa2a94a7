package com.google.firebase.firestore.core

import app.rtc3.WhepClient
import app.rtc3.WhipHelper
import org.webrtc.VideoTrack
import render.SwitchableSink

/**
 * Merged runnable of the app; [kind] picks the job. Kind 8: detaches a WHEP player's remote video
 * track from its renderer (the proxy sink when there is one, else the render target's sink), then
 * logs [successLog], or [errorLog] with the failure.
 */
class d_2(
    @JvmField val sinkAdapter: SwitchableSink?,
    @JvmField val track: VideoTrack,
    @JvmField val client: WhepClient,
    @JvmField val successLog: String,
    @JvmField val errorLog: String,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            8 -> try {
                if (sinkAdapter != null) {
                    track.removeSink(sinkAdapter)
                    sinkAdapter.setSink(null)
                } else {
                    track.removeSink(client.renderTargetField.videoSink)
                }
                WhipHelper.logVerbose("WhepClient", successLog)
            } catch (e: Exception) {
                WhipHelper.logWarnWithThrowable("WhepClient", errorLog, e)
            }
            else -> throw IllegalStateException("d_2: unknown kind $kind")
        }
    }
}
