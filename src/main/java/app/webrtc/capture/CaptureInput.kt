/*
 * Pairs a frame source with the identity token it serves.
 */
package app.webrtc.capture

data class Input(
    val session: FrameSource,
    val token: SourceIdentity,
)
