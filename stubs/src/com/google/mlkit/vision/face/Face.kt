// Stand-in for ML Kit face detection (com.google.mlkit.vision, not served).
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect

/** Stand-in: one detected face, in frame pixels and degrees. */
class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    private val landmarks: List<FaceLandmark>
) {
    fun getLandmark(type: Int): FaceLandmark? = landmarks.firstOrNull { it.landmarkType == type }
}

/** Stand-in: a point of a face. */
class FaceLandmark(val landmarkType: Int, val position: PointF) {
    companion object {
        const val LEFT_EYE = 4
        const val NOSE_BASE = 6
        const val RIGHT_EYE = 10
    }
}
