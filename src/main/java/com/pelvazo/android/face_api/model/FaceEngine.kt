/*
 * Process-wide holder for one FaceEmbedder; volatile makes a value set on one thread visible to
 * others.
 */
package com.pelvazo.android.face_api.model

object FaceEngine {
    @Volatile
    private var embedder: FaceEmbedder? = null

    val isReady: Boolean
        get() = embedder != null

    fun getEmbedder(): FaceEmbedder? = embedder

    fun setEmbedder(value: FaceEmbedder) {
        embedder = value
    }

    fun clear() {
        embedder = null
    }
}
