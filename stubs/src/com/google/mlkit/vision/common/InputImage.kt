// Stand-in for ML Kit face detection (com.google.mlkit.vision, not served).
package com.google.mlkit.vision.common

import android.media.Image

/** Stand-in: a camera frame to detect faces in; the stand-in camera's frames are upright. */
class InputImage private constructor(val mediaImage: Image) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image)
    }
}
