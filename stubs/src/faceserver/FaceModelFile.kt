// Part of the face API server stand-in (the real server can't be had).
package faceserver

import java.io.ByteArrayOutputStream

/**
 * The stand-in server's face model: a tiny real ONNX graph, no trained weights. It averages the
 * [1,3,112,112] input over 16x16 blocks and flattens the result to a [1,147] embedding.
 */
object FaceModelFile {

    fun bytes(): ByteArray {
        val pool = Proto().string(1, "input").string(2, "pooled").string(4, "AveragePool")
            .message(5, Proto().string(1, "kernel_shape").int(8, 16).int(8, 16).int(20, ATTRIBUTE_INTS))
            .message(5, Proto().string(1, "strides").int(8, 16).int(8, 16).int(20, ATTRIBUTE_INTS))
        val flatten = Proto().string(1, "pooled").string(2, "embedding").string(4, "Flatten")
        val graph = Proto().message(1, pool).message(1, flatten).string(2, "face_embedding")
            .message(11, tensor("input", 1, 3, 112, 112))
            .message(12, tensor("embedding", 1, 147))
        return Proto().int(1, IR_VERSION).string(2, "face-api-stand-in").message(7, graph)
            .message(8, Proto().string(1, "").int(2, OPSET)).toByteArray()
    }

    /** A float tensor's ValueInfoProto. */
    private fun tensor(name: String, vararg dims: Long): Proto {
        val shape = Proto()
        dims.forEach { shape.message(1, Proto().int(1, it)) }
        val tensorType = Proto().int(1, ELEMENT_FLOAT).message(2, shape)
        return Proto().string(1, name).message(2, Proto().message(1, tensorType))
    }

    /** Protocol buffers' wire format: varints and length-delimited fields. */
    private class Proto {
        private val out = ByteArrayOutputStream()

        private fun varint(value: Long) {
            var rest = value
            while (rest and 0x7FL.inv() != 0L) {
                out.write((rest and 0x7F or 0x80).toInt())
                rest = rest ushr 7
            }
            out.write(rest.toInt())
        }

        fun int(field: Int, value: Long) = apply {
            varint((field shl 3).toLong())
            varint(value)
        }

        fun string(field: Int, value: String) = bytes(field, value.toByteArray())

        fun message(field: Int, value: Proto) = bytes(field, value.toByteArray())

        private fun bytes(field: Int, value: ByteArray) = apply {
            varint((field shl 3 or 2).toLong())
            varint(value.size.toLong())
            out.write(value)
        }

        fun toByteArray(): ByteArray = out.toByteArray()
    }

    private const val IR_VERSION = 7L
    private const val OPSET = 13L
    private const val ELEMENT_FLOAT = 1L
    private const val ATTRIBUTE_INTS = 7L
}
