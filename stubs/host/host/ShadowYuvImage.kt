// Host stand-in: Robolectric, Android's host here, leaves YuvImage.compressToJpeg unimplemented.
package host

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream

/**
 * Encodes an NV21 YuvImage as JPEG for real: NV21 to ARGB (BT.601 full range), then
 * Bitmap.compress. Registered for every Robolectric run in robolectric.properties.
 */
@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var image: YuvImage

    /**
     * Unlike Android's YuvImage, this reads every image as NV21 and does not check that the
     * rectangle lies inside the image, which Android rejects with IllegalArgumentException.
     */
    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = image.yuvData
        val (yStride, vuStride) = image.strides
        val chromaStart = image.height * yStride
        val pixels = IntArray(rectangle.width() * rectangle.height()) { i ->
            val row = rectangle.top + i / rectangle.width()
            val col = rectangle.left + i % rectangle.width()
            val y = (data[row * yStride + col].toInt() and 0xFF).toDouble()
            val vu = chromaStart + row / 2 * vuStride + col / 2 * 2
            val v = (data[vu].toInt() and 0xFF) - 128.0
            val u = (data[vu + 1].toInt() and 0xFF) - 128.0
            val r = (y + 1.402 * v).toInt().coerceIn(0, 255)
            val g = (y - 0.344136 * u - 0.714136 * v).toInt().coerceIn(0, 255)
            val b = (y + 1.772 * u).toInt().coerceIn(0, 255)
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
