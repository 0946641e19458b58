package com.pelvazo.android.face_api

import com.pelvazo.android.face_api.model.FaceModelLoader
import com.pelvazo.android.face_api.model.FaceModelState

/** Hands the loader's current state to the listener. */
class ModelLoaderTask(
    private val loader: FaceModelLoader,
    val id: Int,
    private val listener: (FaceModelState) -> Unit
) : Runnable {
    override fun run() {
        listener(loader.state)
    }
}
