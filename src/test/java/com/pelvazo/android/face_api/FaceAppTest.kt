/*
 * Drives FaceApp's model load against the shared test server and checks what reaches the models
 * folder and FaceEngine. The server and its download counter live for the whole run, so each test
 * counts downloads from the value taken in reset. downloadFilter changes the served bytes:
 * appendByte breaks the size, and flipByte keeps the size but breaks the hash. Time moves only
 * when a test idles the main looper, so runFor steps the clock to land just before or just after
 * the retry delay.
 */
package com.pelvazo.android.face_api

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import com.pelvazo.android.face_api.model.FaceEngine
import com.pelvazo.android.face_api.model.FaceModelState
import faceserver.FaceApiServer
import host.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FaceAppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Touching server starts it and sets face_api.base_url, which must happen before
            // LazyApplication lets the application be created on the first getApplication.
            server
        }
    }

    private val appendByte: (ByteArray) -> ByteArray = { it + 0 }
    /**
     * The copy leaves the served array untouched; adding one to the last byte keeps the length,
     * and 127 wraps to -128 through toByte.
     */
    private val flipByte: (ByteArray) -> ByteArray = { it.copyOf().apply { this[size - 1] = (this[size - 1] + 1).toByte() } }
    private var downloadsBefore = 0

    @Before
    fun reset() {
        // Without this, an embedder left by an earlier test would satisfy runUntil {
        // FaceEngine.isReady } at once.
        FaceEngine.clear()
        server.downloadFilter = { it }
        downloadsBefore = server.downloads.get()
    }

    private fun downloads() = server.downloads.get() - downloadsBefore

    private fun startApp(): FaceApp = RuntimeEnvironment.getApplication() as FaceApp

    private fun modelFiles(app: FaceApp) = File(app.filesDir, "models").list().orEmpty().toSet()

    private fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Failed also ends the wait, because the mismatch tests inspect the failed state.
     */
    private fun runUntilLoaded(app: FaceApp) = runUntil {
        app.getModelLoader().state.let { it is FaceModelState.Ready || it is FaceModelState.Failed }
    }

    @Test
    fun startLoadsTheModelAndASecondStartUsesTheLocalCopy() {
        val app = startApp()
        runUntil { FaceEngine.isReady }
        assertEquals(1, downloads())
        assertEquals(setOf(FaceApiServer.MODEL_FILENAME, "model.json"), modelFiles(app))
        val embedding = FaceEngine.getEmbedder()!!.getEmbedding(Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888))
        assertEquals(147, embedding.size)

        FaceEngine.clear()
        // Running onCreate again restarts the load; with the model file and model.json already
        // present, the count must stay at one.
        app.onCreate()
        runUntil { FaceEngine.isReady }
        assertEquals(1, downloads())
    }

    @Test
    fun aMismatchedDownloadFailsKeepsNoFileAndIsTriedAgain() {
        server.downloadFilter = appendByte
        val app = startApp()
        runUntilLoaded(app)
        val sizeError = (app.getModelLoader().state as FaceModelState.Failed).error
        // The served model is 210 bytes, and appendByte makes it 211.
        assertEquals("Model size mismatch. Expected 210, got 211", sizeError.message)
        assertEquals(emptySet<String>(), modelFiles(app))
        assertFalse(FaceEngine.isReady)

        server.downloadFilter = flipByte
        // This stops just short of the retry that FaceAppListener posts timeoutMillis after a
        // failure, so the count stays at one; the next 100 ms reaches it.
        runFor(app.timeoutMillis - 100)
        assertEquals(1, downloads())
        runFor(100)
        runUntil { downloads() == 2 }
        runUntilLoaded(app)
        val shaError = (app.getModelLoader().state as FaceModelState.Failed).error
        assertTrue(shaError.message, shaError.message!!.startsWith("Model SHA mismatch"))
        assertEquals(emptySet<String>(), modelFiles(app))

        server.downloadFilter = { it }
        runFor(app.timeoutMillis)
        runUntil { FaceEngine.isReady }
        assertEquals(3, downloads())
    }

    @Test
    fun bootAndPackageReplacedLoadAtOnceInPlaceOfThePendingRetry() {
        server.downloadFilter = appendByte
        val app = startApp()
        runUntilLoaded(app)
        // Stopping halfway through the delay leaves a retry pending while the broadcasts arrive.
        runFor(app.timeoutMillis / 2)

        // A screen-on intent must not start a load: the count stays at one.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(1, downloads())

        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        runUntil { downloads() == 2 }
        runUntilLoaded(app)
        // This carries the clock beyond the moment the first retry was due, about half a delay
        // after the broadcast, but short of the new retry a full delay after the second failure. A
        // third download would therefore mean the old retry still ran.
        runFor(app.timeoutMillis / 2 + 100)
        assertEquals("the retry pending before the broadcast was cancelled", 2, downloads())

        server.downloadFilter = { it }
        // Boot completed loads at once instead of waiting, and with the filter cleared the third
        // download succeeds.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        runUntil { FaceEngine.isReady }
        assertEquals(3, downloads())
    }
}
