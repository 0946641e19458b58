/*
 * Describes a model file: version, download location, expected SHA-256 and size in bytes.
 */
package com.pelvazo.android.face_api.model

data class FaceModelInfo(
    val modelName: String,
    val version: Int,
    val filename: String,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long
)
