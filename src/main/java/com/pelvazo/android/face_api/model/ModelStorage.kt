package com.pelvazo.android.face_api.model

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Keeps the model files and the description of the one in place under the app's files.
 */
class ModelStorage(context: Context) {
    private val dir = File(context.filesDir, "models").apply { mkdirs() }
    private val metadataFile = File(dir, "model.json")

    fun modelFile(filename: String): File = File(dir, filename)

    fun loadMetadata(): FaceModelInfo? =
        if (metadataFile.exists()) JSONObject(metadataFile.readText()).toFaceModelInfo() else null

    fun saveMetadata(info: FaceModelInfo) {
        val json = JSONObject()
            .put("model_name", info.modelName)
            .put("version", info.version)
            .put("filename", info.filename)
            .put("download_url", info.downloadUrl)
            .put("sha256", info.sha256)
            .put("size_bytes", info.sizeBytes)
        metadataFile.writeText(json.toString())
    }
}

/** Reads a model description in the form the face API server gives it. */
internal fun JSONObject.toFaceModelInfo() = FaceModelInfo(
    modelName = getString("model_name"),
    version = getInt("version"),
    filename = getString("filename"),
    downloadUrl = getString("download_url"),
    sha256 = getString("sha256"),
    sizeBytes = getLong("size_bytes")
)
