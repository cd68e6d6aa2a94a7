package app.rtc4

/**
 * A processor run on the capture GL thread for each camera texture frame; the call carries them
 * in CaptureGlCallbackTargets next to the texture-frame listeners of the surface helper.
 */
interface GlFrameProcessor
