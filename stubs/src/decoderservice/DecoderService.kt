// Stand-in for the licence decoder service, which is another app: it decodes no licence.
package decoderservice

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.pelvazo.android.sadl_decoder.ipc.IDecoder

/**
 * Plain stand-in for the decoder app's service: its IDecoder binder answers a Bundle holding the
 * count of the bytes it was given under "length", and null for no bytes.
 */
class DecoderService : Service() {
    private val binder = object : IDecoder.Stub() {
        override fun decodeZaDl(data: ByteArray?): Bundle? =
            if (data == null || data.isEmpty()) null else Bundle().apply { putInt("length", data.size) }
    }

    override fun onBind(intent: Intent): IBinder = binder
}
