/*
 * Warps a photo so the face's eyes and nose base land on fixed points in a new 112x112 bitmap,
 * using an affine matrix solved from those three point pairs; it returns null if a landmark is
 * missing or no matrix is found.
 */
package com.pelvazo.android.face_api.model

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark

object FaceAligner {

    fun align(bitmap: Bitmap, face: Face): Bitmap? {
        val leftEye = face.getLandmark(FaceLandmark.LEFT_EYE)?.position ?: return null
        val rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position ?: return null
        val nose = face.getLandmark(FaceLandmark.NOSE_BASE)?.position ?: return null

        // The template's first point is the eye on the image's left, which is the person's right eye.
        val src = floatArrayOf(
            rightEye.x, rightEye.y,
            leftEye.x, leftEye.y,
            nose.x, nose.y
        )

        val dst = floatArrayOf(
            38.2946f, 51.6963f,
            73.5318f, 51.5014f,
            56.0252f, 71.7366f
        )

        val matrix = Matrix()
        // Three point pairs fix a full affine map, and setPolyToPoly returns false when no such
        // matrix exists.
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 3)) return null

        val out = Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawBitmap(bitmap, matrix, null)
        return out
    }
}
