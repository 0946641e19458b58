/*
 * Each public call sends an optional JSON body to the base address plus a path through request and
 * parses the reply as one JSON object. downloadFileTo instead streams raw bytes from an absolute
 * URL into a file. getCurrentFaceModel maps the reply with toFaceModelInfo, so a reply missing any
 * of its keys throws JSONException. Every call opens its own connection and disconnects it in
 * finally, so the only state kept is the base address, read once per client.
 */
package com.pelvazo.android.face_api.network

import com.pelvazo.android.face_api.model.FaceModelInfo
import com.pelvazo.android.face_api.model.toFaceModelInfo
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks JSON over HTTP to the face API server, whose address is the system property
 * face_api.base_url (this machine by default). Calls block, so they run off the main thread.
 */
class FaceApiClient {
    private val baseUrl = System.getProperty("face_api.base_url", "http://127.0.0.1:8080").trimEnd('/')

    fun getCurrentFaceModel(): FaceModelInfo = request("GET", "/model/current", null).toFaceModelInfo()

    /**
     * A non-200 status throws before the file is opened, leaving any existing file as it was; a
     * stream that breaks part way leaves a partial file behind.
     */
    fun downloadFileTo(url: String, file: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Reading responseCode sends the request, and anything other than 200 is a failure,
            // including other 2xx codes.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Download failed with HTTP ${connection.responseCode}")
            }
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
    }

    fun startEnroll(userId: String): JSONObject =
        request("POST", "/enroll/start", JSONObject().put("user_id", userId))

    fun registerEmbedding(userId: String, embedding: FloatArray): JSONObject =
        request("POST", "/enroll/sample", JSONObject().put("user_id", userId).put("embedding", embedding.toJson()))

    fun identifyEmbedding(embedding: FloatArray): JSONObject =
        request("POST", "/identify", JSONObject().put("embedding", embedding.toJson()))

    /**
     * Widening to Double selects JSONArray.put(double), and an empty array gives []; a NaN or
     * infinite value makes put throw JSONException.
     */
    private fun FloatArray.toJson() = JSONArray().also { array -> forEach { array.put(it.toDouble()) } }

    private fun request(method: String, path: String, body: JSONObject?): JSONObject {
        // The path is appended unchanged, so it must begin with a slash.
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body must be fully written before responseCode is read, because the output
                // stream cannot be opened once the response has been read; toByteArray encodes as
                // UTF-8.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // A refusal still carries the server's JSON answer; only a body-less failure throws.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
                ?: throw IOException("HTTP ${connection.responseCode} from $path")
            // A reply that is not a JSON object, such as an array or an empty body, throws
            // JSONException.
            return JSONObject(stream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
