// Stand-in for CameraX (androidx.camera, not served; a device).
package androidx.camera.core

import android.media.Image

/** Stand-in: one camera frame handed to an ImageAnalysis analyzer; close() releases it. */
interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    val width: Int
    val height: Int
    override fun close()
}

interface ImageInfo {
    val rotationDegrees: Int
}
