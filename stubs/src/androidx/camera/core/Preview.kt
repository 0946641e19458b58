// Stand-in for CameraX (androidx.camera, not served; a device).
package androidx.camera.core

/** Stand-in: the preview use case; the stand-in camera draws no preview. */
class Preview private constructor() : UseCase() {
    fun setSurfaceProvider(provider: SurfaceProvider?) = Unit

    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}
