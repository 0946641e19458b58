package com.pelvazo.android.face_api.camera

import android.graphics.PointF

/**
 * The move offsets give how far the face must shift to reach the center; the current pose index
 * starts at zero.
 */
data class FaceGuide(
    val centered: Boolean,
    val correctSize: Boolean,
    val poseCorrect: Boolean,
    val progress: Float,    // 0.0 → 1.0
    val requiredPose: FacePose,
    val moveX: Float,        // dx needed to center
    val moveY: Float,        // dy needed to center
    val currentPoseIndex: Int = 0,  // which pose we're on (0-indexed)
    val totalPoses: Int = 5,         // total poses for enrollment
    val showPoseProgress: Boolean = false,  // whether to show "pose X of Y"
    val message: String? = null,    // optional message to display in the circle
    // Eye and midpoint coordinates for display (in view coordinates)
    val leftEye: PointF? = null,    // Left eye position
    val rightEye: PointF? = null,   // Right eye position
    val nose: PointF? = null        // Nose base position
) {
    /**
     * True only when all three checks pass; progress and the move offsets are not considered.
     */
    val goodPosition: Boolean
        get() = centered && correctSize && poseCorrect
}
