package com.pelvazo.android.face_api

import com.pelvazo.android.face_api.model.FaceEngine
import com.pelvazo.android.face_api.model.FaceModelState

/**
 * Hands a loaded embedder to FaceEngine; after a failed load, posts FaceApp's preloadTask to try
 * again once timeoutMillis have passed.
 */
class FaceAppListener(val id: Int, private val app: FaceApp) : (FaceModelState) -> Unit {
    override fun invoke(state: FaceModelState) {
        when (state) {
            is FaceModelState.Ready -> FaceEngine.setEmbedder(state.embedder)
            is FaceModelState.Failed -> app.handler.postDelayed(app.preloadTask, app.timeoutMillis)
            else -> Unit
        }
    }
}
