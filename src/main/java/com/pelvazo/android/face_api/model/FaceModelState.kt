package com.pelvazo.android.face_api.model

/**
 * Where the face model load stands; Ready carries the opened embedder, Failed the error that
 * stopped the load.
 */
sealed class FaceModelState {
    data object NotStarted : FaceModelState()
    data object Loading : FaceModelState()
    data class Ready(val embedder: FaceEmbedder) : FaceModelState()
    data class Failed(val error: Throwable) : FaceModelState()
}
