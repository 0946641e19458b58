/*
 * Bundles one captured face: its embedding, aligned bitmap, ML Kit detection, quality score, yaw,
 * pitch and roll angles, and capture timestamp.
 */
package com.pelvazo.android.face_api.camera

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face

data class FaceCapture(
    val embedding: FloatArray,
    val alignedBitmap: Bitmap,
    val face: Face,
    val quality: Float,
    val yaw: Float,
    val pitch: Float,
    val roll: Float,
    val timestamp: Long
)
