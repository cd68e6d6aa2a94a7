// Stand-in for com.uu.uusdk.video.RtcScreenVideoRequest of the uusdk (not a Maven artifact).
package com.uu.uusdk.video

/** A request to share the screen: the capture size and frame rate the screen source is to use. */
class RtcScreenVideoRequest(
    val width: Int,
    val height: Int,
    val fps: Int,
)
