/*
 * Render target that accepts every call and does nothing, handing out a sink that drops frames;
 * only its id, supplied by the caller, carries information.
 */
package render

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

class NoOpRtcTarget(private val targetId: String) : RtcTarget {
    /**
     * One sink instance is created per target and returned on every getVideoSink call.
     */
    private val sink = NoOpVideoSink()

    override fun getVideoSink(): VideoSink = sink
    override fun supportsMirror(): Boolean = false

    override fun initialize(context: EglBase.Context?) = Unit
    override fun pause() = Unit
    override fun disableFpsLimit() = Unit
    override fun setOverlayEnabled(enabled: Boolean) = Unit
    override fun setScalingType(scalingType: RendererCommon.ScalingType) = Unit
    override fun getTargetId(): String = targetId
    override fun release() = Unit
    override fun setMirror(enabled: Boolean) = Unit
}
