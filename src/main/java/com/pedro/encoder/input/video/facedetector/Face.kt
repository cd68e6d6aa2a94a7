package com.pedro.encoder.input.video.facedetector

import android.graphics.Point
import android.graphics.Rect

/**
 * Immutable snapshot of a single detected face.
 */
data class Face(
    val id: Int?,
    val leftEye: Point?,
    val rightEye: Point?,
    val mouth: Point?,
    val rect: Rect,
    val score: Int
)
