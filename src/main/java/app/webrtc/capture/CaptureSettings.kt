package app.webrtc.capture

/**
 * Optional settings handed to a frame producer when its source graph creates it
 * (SourceGraph.createFrameProducer); callers pass none yet, so no member is read.
 */
class CaptureSettings
