/*
 * Holds a chosen capture size, capture and output frame rates, optional frame-rate range bounds,
 * and the reason for the choice.
 */
package app.rtc3

data class CameraCaptureDecision(
    val width: Int,
    val height: Int,
    val captureFps: Int,
    val outputFps: Int,
    val rangeMinFps: Int?,
    val rangeMaxFps: Int?,
    val reason: String,
)
