// Stand-in for ML Kit face detection (com.google.mlkit.vision, not served).
package com.google.mlkit.vision.common

import android.media.Image

/** Stand-in: a camera frame to detect faces in. */
class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
