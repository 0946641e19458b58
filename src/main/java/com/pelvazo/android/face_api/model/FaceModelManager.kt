/*
 * Keeps the model file on disk in line with the API client's current description. It compares
 * saved metadata and the file's size and SHA-256 with the remote values. On any mismatch it
 * downloads to a temporary file beside the target, verifies size and hash, swaps the file in and
 * saves the metadata.
 */
package com.pelvazo.android.face_api.model

import android.content.Context
import com.pelvazo.android.face_api.network.FaceApiClient
import java.io.File
import java.security.MessageDigest

class FaceModelManager(
    context: Context,
    private val apiClient: FaceApiClient = FaceApiClient()
) {
    private val storage = ModelStorage(context)

    fun ensureModel(): File {
        val remote = apiClient.getCurrentFaceModel()
        val local = storage.loadMetadata()
        val modelFile = storage.modelFile(remote.filename)

        // The conditions short-circuit in order, so the costly hash of the existing file is
        // computed only when every cheaper check passes.
        val needsDownload =
            local == null ||
                    local.version != remote.version ||
                    local.sha256 != remote.sha256 ||
                    !modelFile.exists() ||
                    modelFile.length() != remote.sizeBytes ||
                    sha256(modelFile) != remote.sha256

        if (!needsDownload) return modelFile

        // Placed in the same directory as the target so the final rename stays within one folder;
        // a temp file left over from an earlier run is removed first.
        val tempFile = File(modelFile.parentFile, remote.filename + ".tmp")
        if (tempFile.exists()) tempFile.delete()

        apiClient.downloadFileTo(remote.downloadUrl, tempFile)

        val downloadedSize = tempFile.length()
        if (downloadedSize != remote.sizeBytes) {
            tempFile.delete()
            throw IllegalStateException(
                "Model size mismatch. Expected ${remote.sizeBytes}, got $downloadedSize"
            )
        }

        val downloadedSha = sha256(tempFile)
        // Compared ignoring case because the local hash is lowercase hex.
        if (!downloadedSha.equals(remote.sha256, ignoreCase = true)) {
            tempFile.delete()
            throw IllegalStateException(
                "Model SHA mismatch. Expected ${remote.sha256}, got $downloadedSha"
            )
        }

        if (modelFile.exists()) modelFile.delete()
        tempFile.renameTo(modelFile)

        storage.saveMetadata(remote)
        return modelFile
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 32 digest bytes yield 64 characters.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }
}
