package com.pelvazo.android.face_api

/** FaceApp's preloadTask: loads the face model again. */
class DelayedTask(val id: Int, private val app: FaceApp) : Runnable {
    override fun run() {
        app.getModelLoader().load()
    }
}
