// Stand-in for CameraX (androidx.camera, not served; a device).
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore
import javax.imageio.ImageIO

/**
 * Stand-in camera: while bound, plays the PNG images of the folder named by the system property
 * camera.frames (sorted by name, each as 30 frames in a row at about 30 frames a second, the
 * folder looping) to the bound ImageAnalysis, as YUV_420_888 frames. Each image is upright; the
 * frame holds it as a sensor does, turned back by the rotation that camera.rotation gives (0, 90,
 * 180 or 270; 0 by default) and that the frame reports. The next frame follows once the last one
 * is closed; unbindAll stops the playing.
 */
class ProcessCameraProvider private constructor() {
    private var player: Thread? = null

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return
        val folder = File(System.getProperty("camera.frames") ?: error("camera.frames is not set"))
        val rotation = System.getProperty("camera.rotation", "0").toInt()
        val frames = folder.listFiles { file -> file.name.endsWith(".png") }.orEmpty().sorted().map { FrameImage(it, rotation) }
        check(frames.isNotEmpty()) { "No frames in $folder" }
        player = Thread { play(analysis, frames, rotation) }.apply { start() }
    }

    fun unbindAll() {
        player?.interrupt()
        player = null
    }

    private fun play(analysis: ImageAnalysis, frames: List<FrameImage>, rotation: Int) {
        val closed = Semaphore(0)
        try {
            while (true) for (frame in frames) repeat(30) {
                analysis.deliver(FrameProxy(frame.copy(), closed, rotation))
                closed.acquire()
                Thread.sleep(33)
            }
        } catch (stopped: InterruptedException) {
        }
    }

    private class FrameProxy(override val image: FrameImage, private val closed: Semaphore, rotation: Int) : ImageProxy {
        override val imageInfo = object : ImageInfo {
            override val rotationDegrees = rotation
        }
        override val width get() = image.width
        override val height get() = image.height
        override fun close() = closed.release()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}

/**
 * One still image as a YUV_420_888 camera frame (BT.601 full range, planar chroma), turned back by
 * [rotation] degrees; source is its file.
 */
class FrameImage private constructor(val source: File, private val w: Int, private val h: Int, private val planes: Array<Plane>) : Image() {

    constructor(source: File, rotation: Int) : this(source, turnedBack(ImageIO.read(source), rotation))

    private constructor(source: File, picture: java.awt.image.BufferedImage) :
        this(source, picture.width, picture.height, toYuv(picture))

    /** The same frame with buffers of its own, so that a reader's positions don't carry over. */
    fun copy() = FrameImage(source, w, h, planes.map { YuvPlane(it.buffer.duplicate(), it.rowStride) }.toTypedArray())

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = System.nanoTime()
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() = Unit

    private class YuvPlane(private val data: ByteBuffer, private val stride: Int) : Plane() {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = data
    }

    private companion object {
        /** The picture turned counter-clockwise by [degrees], so that turning it clockwise by as much sets it upright. */
        fun turnedBack(upright: java.awt.image.BufferedImage, degrees: Int): java.awt.image.BufferedImage {
            var picture = upright
            repeat(degrees / 90 % 4) {
                val turned = java.awt.image.BufferedImage(picture.height, picture.width, java.awt.image.BufferedImage.TYPE_INT_RGB)
                for (y in 0 until picture.height) for (x in 0 until picture.width) turned.setRGB(y, picture.width - 1 - x, picture.getRGB(x, y))
                picture = turned
            }
            return picture
        }

        fun toYuv(picture: java.awt.image.BufferedImage): Array<Plane> {
            val w = picture.width
            val h = picture.height
            val y = ByteArray(w * h)
            val u = ByteArray(w / 2 * (h / 2))
            val v = ByteArray(w / 2 * (h / 2))
            for (row in 0 until h) for (col in 0 until w) {
                val rgb = picture.getRGB(col, row)
                val r = rgb shr 16 and 0xFF
                val g = rgb shr 8 and 0xFF
                val b = rgb and 0xFF
                y[row * w + col] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = row / 2 * (w / 2) + col / 2
                    u[i] = (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
                    v[i] = (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255).toByte()
                }
            }
            return arrayOf(YuvPlane(ByteBuffer.wrap(y), w), YuvPlane(ByteBuffer.wrap(u), w / 2), YuvPlane(ByteBuffer.wrap(v), w / 2))
        }
    }
}
