// Stand-in for CameraX (androidx.camera, not served; a device).
package androidx.camera.core

/** Stand-in: what ProcessCameraProvider.bindToLifecycle takes. */
abstract class UseCase
