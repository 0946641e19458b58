/*
 * Turns a face bitmap into a unit-length vector using an ONNX model. The constructor opens a
 * session on the model file. getEmbedding resizes the image, packs it into a planar RGB float
 * tensor, runs the session and normalizes the output, while describe reports the model's input and
 * output signatures. Instances hold a native session and must be closed.
 */
package com.pelvazo.android.face_api.model

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import java.io.File
import java.nio.FloatBuffer
import kotlin.math.sqrt

class FaceEmbedder(
    modelFile: File
) : AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val inputName: String
    private val outputName: String

    init {
        if (!modelFile.exists()) {
            throw IllegalStateException("Model file does not exist: ${modelFile.absolutePath}")
        }
        session = env.createSession(modelFile.absolutePath, OrtSession.SessionOptions())
        inputName = session.inputNames.first()
        outputName = session.outputNames.first()
    }

    fun describe(): String {
        val sb = StringBuilder()

        sb.append("INPUTS\n")
        for ((name, nodeInfo) in session.inputInfo) {
            sb.append(name).append('\n')
            sb.append(nodeInfo.info.toString()).append("\n\n")
        }

        sb.append("OUTPUTS\n")
        for ((name, nodeInfo) in session.outputInfo) {
            sb.append(name).append('\n')
            sb.append(nodeInfo.info.toString()).append("\n\n")
        }

        return sb.toString()
    }


    fun getEmbedding(bitmap: Bitmap): FloatArray {
        // Scales straight to 112x112, stretching any non-square input.
        val resized = Bitmap.createScaledBitmap(bitmap, 112, 112, true)
        val inputArray = bitmapToArcFaceInput(resized)

        val inputTensor = OnnxTensor.createTensor(
            env,
            FloatBuffer.wrap(inputArray),
            longArrayOf(1, 3, 112, 112)
        )

        // Both the input tensor and the result set are closed by use, even when an exception
        // escapes.
        inputTensor.use { tensor ->
            session.run(mapOf(inputName to tensor)).use { result ->
                val value = result[0].value
                // Takes the first row when the output is a batch of vectors, or the array itself
                // when it is already flat.
                val embedding = when (value) {
                    is Array<*> -> (value as Array<FloatArray>)[0]
                    is FloatArray -> value
                    else -> throw IllegalStateException("Unexpected output type: ${value.javaClass}")
                }
                return normalize(embedding)
            }
        }
    }

    /**
     * Writes channel planes rather than interleaved pixels: with planeSize 12544, pixel i's red
     * goes to i, green to 12544+i and blue to 25088+i, and a value of 255 maps to 1.0 while 0 maps
     * to -1.0.
     */
    private fun bitmapToArcFaceInput(bitmap: Bitmap): FloatArray {
        val width = 112
        val height = 112
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val input = FloatArray(3 * width * height)
        var index = 0

        val planeSize = width * height
        for (i in pixels.indices) {
            val pixel = pixels[i]

            val r = ((pixel shr 16) and 0xFF).toFloat()
            val g = ((pixel shr 8) and 0xFF).toFloat()
            val b = (pixel and 0xFF).toFloat()

            // ArcFace-style normalization: (x - 127.5) / 127.5
            input[index] = (r - 127.5f) / 127.5f
            input[index + planeSize] = (g - 127.5f) / 127.5f
            input[index + 2 * planeSize] = (b - 127.5f) / 127.5f

            index++
        }

        return input
    }

    /**
     * Divides by the Euclidean norm so the dot product of two results is their cosine similarity;
     * for example, [3,4] has norm 5 and becomes [0.6,0.8].
     */
    private fun normalize(values: FloatArray): FloatArray {
        var sumSq = 0f
        for (v in values) sumSq += v * v
        val norm = sqrt(sumSq)

        // A zero vector is returned as is to avoid dividing by zero.
        if (norm == 0f) return values

        return FloatArray(values.size) { i -> values[i] / norm }
    }

    override fun close() {
        session.close()
    }
}
