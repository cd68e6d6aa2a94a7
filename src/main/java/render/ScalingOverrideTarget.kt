/*
 * Wraps another render target and forwards every call to it unchanged, except scaling: whatever
 * type callers request, the delegate always receives the scaling type fixed at construction.
 */
package render

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

class ScalingOverrideTarget(
    private val delegate: RtcTarget,
    private val overrideScalingType: RendererCommon.ScalingType,
) : RtcTarget {
    override fun getVideoSink(): VideoSink = delegate.getVideoSink()
    override fun supportsMirror(): Boolean = delegate.supportsMirror()
    override fun initialize(context: EglBase.Context?) = delegate.initialize(context)
    override fun pause() = delegate.pause()
    override fun disableFpsLimit() = delegate.disableFpsLimit()
    override fun setOverlayEnabled(enabled: Boolean) = delegate.setOverlayEnabled(enabled)
    /**
     * The argument is ignored, so the delegate's scaling changes only by building a new wrapper
     * with another override.
     */
    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        delegate.setScalingType(overrideScalingType)
    }

    override fun getTargetId(): String = delegate.getTargetId()
    override fun release() = delegate.release()
    override fun setMirror(enabled: Boolean) = delegate.setMirror(enabled)
}
