package com.pelvazo.android.face_api.camera

/**
 * Stopped is used both at creation and after stopping all cameras, so it does not mean the scanner
 * was ever running. Paused is also documented as set on stopping all cameras.
 */
sealed class FaceScannerStatus {
    /** Model is loading or ready, but camera not started */
    data object Idle: FaceScannerStatus()
    /** Async loading task is running */
    data object LoadingModel: FaceScannerStatus()
    /** Model is ready, camera is starting to run */
    data object StartingCamera: FaceScannerStatus()
    /** Camera is starting, model loaded, ready to start capturing faces */
    data object Ready: FaceScannerStatus()
    /**
     * Capturing is the only state here without its own description.
     */
    data object Capturing: FaceScannerStatus()
    /** Camera is running and started capturing, but no face detected */
    data object LookingForFace: FaceScannerStatus()
    /** Camera is running and started capturing, but no face detected for some time */
    data object NoFace: FaceScannerStatus()
    /** Camera is running and started capturing, but more than one face is detected */
    data object MultipleFaces: FaceScannerStatus()
    /** Camera is running and started capturing, but there is an issue related to the face being captured */
    data class Message(val text: String): FaceScannerStatus()
    /** Generic error like failed to load model */
    data class Error(val error: Throwable): FaceScannerStatus()
    /** init block or after calling stopAllCameras() */
    data object Stopped: FaceScannerStatus()

    /** called on stopAllCameras() */
    data object Paused: FaceScannerStatus()
}
