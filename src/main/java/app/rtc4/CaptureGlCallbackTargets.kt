/*
 * Bundles the GL frame processors and texture-frame listeners attached to capture into one value.
 */
package app.rtc4

import org.webrtc.SurfaceTextureHelper

data class CaptureGlCallbackTargets(val processors: List<GlFrameProcessor>, val observers: List<SurfaceTextureHelper.OnTextureFrameAvailableListener>)
