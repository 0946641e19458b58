/*
 * Calls the decoder service's IDecoder binder through a Proxy, so every call is marshalled through
 * a Parcel as it would be from another process. The tests check that the service's bundle, or its
 * null, comes back, and that an exception thrown by the service is rethrown in the caller.
 */
package com.pelvazo.android.face_api

import android.content.Intent
import android.os.Bundle
import com.pelvazo.android.sadl_decoder.ipc.IDecoder
import decoderservice.DecoderService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecoderTest {
    @Test
    fun aCallThroughTheProxyGetsTheServiceBundleOrNull() {
        val binder = Robolectric.buildService(DecoderService::class.java).create().get().onBind(Intent())
        val decoder = IDecoder.Stub.Proxy(binder)
        // For three input bytes the test expects a bundle whose length is 3, and for empty input
        // it expects null.
        assertEquals(3, decoder.decodeZaDl(byteArrayOf(1, 2, 3))!!.getInt("length"))
        assertNull(decoder.decodeZaDl(ByteArray(0)))
    }

    @Test(expected = IllegalStateException::class)
    fun anExceptionOfTheServiceReachesTheCaller() {
        // A Stub in this process takes the service's place, so only the exception path through the
        // Parcel is exercised.
        val failing = object : IDecoder.Stub() {
            override fun decodeZaDl(data: ByteArray?): Bundle = throw IllegalStateException("cannot decode")
        }
        IDecoder.Stub.Proxy(failing).decodeZaDl(byteArrayOf(1))
    }
}
