/*
 * Loads the face model on a background thread and tracks progress in state. load reports Loading
 * on the caller's thread, then the worker ensures the model file, builds a FaceEmbedder and posts
 * Ready or Failed to the main thread. getEmbedderOrNull reads whatever the last state holds.
 */
package com.pelvazo.android.face_api.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

class FaceModelLoader(
    private val context: Context
) {
    @Volatile
    var state: FaceModelState = FaceModelState.NotStarted
        private set

    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /** Told of every state that a load() without its own callback reports. */
    @JvmField
    val listeners = mutableListOf<(FaceModelState) -> Unit>()

    @JvmOverloads
    fun load(onStateChanged: (FaceModelState) -> Unit = { state -> listeners.forEach { it(state) } }) {
        // Calls made during Loading or after Ready only report the current state, while NotStarted
        // or Failed start a new attempt.
        if (state is FaceModelState.Loading || state is FaceModelState.Ready) {
            onStateChanged(state)
            return
        }

        state = FaceModelState.Loading
        onStateChanged(state)

        thread {
            try {
                val modelFile = FaceModelManager(context).ensureModel()
                val embedder = FaceEmbedder(modelFile)

                val ready = FaceModelState.Ready(embedder)
                // state is set before posting, so it is already current before the callback runs.
                state = ready
                handler.post { onStateChanged(ready) }
            } catch (t: Throwable) {
                val failed = FaceModelState.Failed(t)
                state = failed
                handler.post { onStateChanged(failed) }
            }
        }
    }

    fun getEmbedderOrNull(): FaceEmbedder? {
        return when (val current = state) {
            is FaceModelState.Ready -> current.embedder
            else -> null
        }
    }
}
