// Stand-in for the face API server (the real one can't be had): a small working server on loopback.
package faceserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sqrt

/**
 * Face API server stand-in. Describes and serves its current face model (FaceModelFile), opens
 * enrolments, stores each enrolled user's sample embeddings and identifies an embedding against
 * them by Euclidean distance: a match needs the best distance within [threshold] and the second
 * best user at least [margin] further off.
 */
class FaceApiServer(
    port: Int = 0,
    private val threshold: Double = System.getProperty("face_api.threshold", "0.35").toDouble(),
    private val margin: Double = System.getProperty("face_api.margin", "0.05").toDouble()
) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val model = FaceModelFile.bytes()

    /** Each user with an open enrolment and the sample embeddings stored for them. */
    val samples = ConcurrentHashMap<String, MutableList<FloatArray>>()

    /** How many times the model file has been downloaded. */
    val downloads = AtomicInteger()

    /** What the model download sends in place of the model file; the file itself unless set. */
    @Volatile
    var downloadFilter: (ByteArray) -> ByteArray = { it }

    val baseUrl get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/model/current") { exchange ->
            exchange.answer(200, JSONObject()
                .put("model_name", "face-embedding-avgpool")
                .put("version", 1)
                .put("filename", MODEL_FILENAME)
                .put("download_url", "$baseUrl/model/file/$MODEL_FILENAME")
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) })
                .put("size_bytes", model.size))
        }
        http.createContext("/model/file/$MODEL_FILENAME") { exchange ->
            downloads.incrementAndGet()
            val body = downloadFilter(model)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.createContext("/enroll/start") { exchange ->
            val userId = exchange.json().optString("user_id").trim()
            if (userId.isEmpty()) return@createContext exchange.refuse("user_id is required")
            samples[userId] = mutableListOf()
            exchange.answer(200, JSONObject().put("ok", true).put("user_id", userId))
        }
        http.createContext("/enroll/sample") { exchange ->
            val request = exchange.json()
            val userId = request.optString("user_id")
            val embedding = request.embedding()
            val stored = samples[userId] ?: return@createContext exchange.refuse("no open enrolment for '$userId'")
            if (embedding.isEmpty()) return@createContext exchange.refuse("embedding is empty")
            stored += embedding
            exchange.answer(200, JSONObject().put("ok", true).put("user_id", userId).put("samples", stored.size))
        }
        http.createContext("/identify") { exchange ->
            val embedding = exchange.json().embedding()
            if (embedding.isEmpty()) return@createContext exchange.refuse("embedding is empty")
            exchange.answer(200, identify(embedding))
        }
        http.start()
    }

    private fun identify(embedding: FloatArray): JSONObject {
        val ranked = samples.entries
            .filter { it.value.isNotEmpty() }
            .map { (userId, stored) -> userId to stored.minOf { distance(embedding, it) } }
            .sortedBy { it.second }
        val answer = JSONObject().put("ok", true).put("threshold", threshold).put("margin", margin)
        val best = ranked.firstOrNull() ?: return answer.put("match", false)
        val second = ranked.getOrNull(1)
        answer.put("user_id", best.first).put("distance", best.second)
        if (second != null) answer.put("second_best_distance", second.second)
        val match = best.second <= threshold && (second == null || second.second - best.second >= margin)
        return answer.put("match", match)
    }

    private fun distance(a: FloatArray, b: FloatArray): Double {
        if (a.size != b.size) return Double.MAX_VALUE
        var sum = 0.0
        for (i in a.indices) sum += (a[i] - b[i]).toDouble() * (a[i] - b[i])
        return sqrt(sum)
    }

    private fun HttpExchange.json() = JSONObject(requestBody.readBytes().decodeToString().ifBlank { "{}" })

    private fun JSONObject.embedding(): FloatArray {
        val values = optJSONArray("embedding") ?: return FloatArray(0)
        return FloatArray(values.length()) { values.getDouble(it).toFloat() }
    }

    private fun HttpExchange.refuse(error: String) = answer(400, JSONObject().put("ok", false).put("error", error))

    private fun HttpExchange.answer(status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        responseHeaders.set("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = http.stop(0)

    companion object {
        const val MODEL_FILENAME = "face_embedding_v1.onnx"

        /** Starts the server on the port given (8080 if none) and prints its address. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = FaceApiServer(args.firstOrNull()?.toInt() ?: 8080)
            println("Face API server stand-in listening on ${server.baseUrl}")
        }
    }
}
