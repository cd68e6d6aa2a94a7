package app.callback

import app.dispatch.DispatchLambda
import app.rtc3.WhepClient
import org.webrtc.VideoFrame

/**
 * Observer of every remote video frame the proxy sink sees (before its frame filter), typed for
 * the sink. [kind] 19 is DispatchLambda's branch that watches the rotated frame size and passes each
 * change, and the first size of a playback, to the client's frameSink.
 */
class FrameEventCallback(client: WhepClient, kind: Int) : (VideoFrame) -> Unit {
    private val dispatch = DispatchLambda(client, kind)

    override fun invoke(frame: VideoFrame) {
        dispatch.invoke(frame)
    }
}
