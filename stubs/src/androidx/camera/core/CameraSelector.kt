// Stand-in for CameraX (androidx.camera, not served; a device).
package androidx.camera.core

/** Stand-in: the one camera there is, the frame folder that ProcessCameraProvider plays. */
class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}
