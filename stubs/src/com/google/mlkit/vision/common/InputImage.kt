// Stand-in for ML Kit face detection (com.google.mlkit.vision, not served).
package com.google.mlkit.vision.common

import android.media.Image

/**
 * Stand-in: a camera frame to detect faces in. The detector stand-in lists faces upright already, as
 * ML Kit reports them, so the rotation is not kept.
 */
class InputImage private constructor(val mediaImage: Image) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image)
    }
}
