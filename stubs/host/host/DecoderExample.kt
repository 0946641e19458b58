// Example (README): a caller in another process decodes a file through the IDecoder binder of the
// decoder service stand-in. Run it with mvn test -Dtest=DecoderExample -Ddecode.file=FILE
package host

import android.content.Intent
import com.pelvazo.android.sadl_decoder.ipc.IDecoder
import decoderservice.DecoderService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DecoderExample {
    @Test
    fun decode() {
        val binder = Robolectric.buildService(DecoderService::class.java).create().get().onBind(Intent())
        // Another process holds only the binder, so its calls go through a Proxy and a Parcel.
        val decoder: IDecoder = IDecoder.Stub.Proxy(binder)
        val bundle = decoder.decodeZaDl(File(System.getProperty("decode.file")).readBytes())
        println("Bundle: ${bundle?.apply { size() }}") // size() unparcels it, so that it prints its values
    }
}
