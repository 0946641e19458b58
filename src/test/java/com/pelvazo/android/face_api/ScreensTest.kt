/*
 * Plays the enrol and check screens end to end against the shared test server and the test camera,
 * then checks result codes, extras and the status texts the screen showed. The camera's frame
 * folder is chosen for each run through camera.frames, which must be set before the screen binds
 * the camera. Each test waits for FaceEngine to hold a model and clears the stored samples, so
 * enrolments from other tests don't count. Several tests build frame folders in a temporary
 * folder, pairing a copied PNG with a JSON list of face boxes, angles and landmarks, which they
 * edit to provoke each case.
 */
package com.pelvazo.android.face_api

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import androidx.activity.ComponentActivity
import androidx.camera.view.PreviewView
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import com.pelvazo.android.face_api.camera.FaceGuide
import com.pelvazo.android.face_api.camera.FaceScanner
import com.pelvazo.android.face_api.model.FaceAligner
import com.pelvazo.android.face_api.model.FaceEngine
import com.sun.net.httpserver.HttpServer
import host.playScreen
import host.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Starting the server here sets face_api.base_url before the application is first
            // fetched.
            server
        }
    }

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * This is a getter, so each use fetches the application anew.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun modelLoaded() {
        server.samples.clear()
        runUntil { FaceEngine.isReady }
    }

    /**
     * Every enrolment plays alice's frames, whatever userId is given, including null or blank.
     */
    private fun enrol(userId: String?, seconds: Long = 60) = playScreen(
        Intent(app, EnrollActivity::class.java).putExtra("user_id", userId).also { System.setProperty("camera.frames", "stubs/frames/alice") },
        seconds
    )

    /**
     * stopWhen lets a check end early, because a check that finds no match leaves the screen
     * running until seconds pass.
     */
    private fun check(frames: String, seconds: Long = 30, stopWhen: (List<String>) -> Boolean = { false }) = playScreen(
        Intent(app, CheckActivity::class.java).also { System.setProperty("camera.frames", frames) },
        seconds,
        stopWhen
    )

    @Test
    fun enrolmentStoresFiveSamplesAndReturnsOk() {
        val outcome = enrol("alice")
        assertEquals(Activity.RESULT_OK, outcome.resultCode)
        assertEquals("alice", outcome.data!!.getStringExtra("user_id"))
        assertEquals(5, outcome.data!!.getIntExtra("samples", 0))
        assertEquals(5, server.samples["alice"]!!.size)
    }

    @Test
    fun aBlankUserIdCancelsAndARefusedStartOffersStartAgain() {
        // A whitespace-only id counts as blank and cancels, so one second is enough.
        assertEquals(Activity.RESULT_CANCELED, enrol("  ", seconds = 1).resultCode)

        // Port 0 takes a free port; every path answers 200 with {"ok":false}, so the request
        // succeeds but the enrolment is refused.
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        refusing.createContext("/") { exchange ->
            val body = """{"ok":false}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        refusing.start()
        // FaceApiClient reads the property when it is constructed, so only clients made after this
        // line reach the refusing server.
        System.setProperty("face_api.base_url", "http://127.0.0.1:${refusing.address.port}")
        try {
            val outcome = enrol("alice", seconds = 3)
            assertEquals("Could not start enrolment", outcome.statuses.last())
            assertEquals(Activity.RESULT_CANCELED, outcome.resultCode)
        } finally {
            // Restoring in finally keeps later tests on the shared server even when an assertion
            // fails.
            System.setProperty("face_api.base_url", server.baseUrl)
            refusing.stop(0)
        }
    }

    @Test
    fun checkFindsTheEnrolledPersonAndNotAnother() {
        enrol("alice")

        val found = check("stubs/frames/alice")
        assertEquals(Activity.RESULT_OK, found.resultCode)
        assertEquals("alice", found.data!!.getStringExtra("user_id"))
        // The distance must fall within the 0.350 threshold that the no-match status reports.
        assertTrue(found.data!!.getDoubleExtra("distance", -1.0) in 0.0..0.35)
        assertTrue(found.data!!.getLongExtra("timeMs", -1) > 0)

        // The same face 60 px right of the centre, which still counts as centred.
        val straight = ImageIO.read(File("stubs/frames/alice/1_straight.png"))
        // The copy drawn at x 0 fills the 60 px strip on the left that the shifted copy leaves
        // black. The JSON box is the stored box [210, 120, 430, 380] moved 60 px right.
        val shifted = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        shifted.createGraphics().run { drawImage(straight, 0, 0, null); drawImage(straight, 60, 0, null); dispose() }
        ImageIO.write(shifted, "png", folder.root.resolve("shifted.png"))
        folder.root.resolve("shifted.json").writeText(
            """[{"box": [270, 120, 490, 380], "yaw": 0, "pitch": 0, "roll": 0, "leftEye": [420, 210], "rightEye": [340, 210], "noseBase": [380, 270]}]"""
        )
        assertEquals("alice", check(folder.root.path).data?.getStringExtra("user_id"))

        // Stopping at the second "Checking..." ends the run after two attempts instead of waiting
        // out the 30 s.
        val other = check("stubs/frames/bob") { statuses -> statuses.count { it == "Checking..." } == 2 }
        assertEquals(Activity.RESULT_CANCELED, other.resultCode)
        val noMatch = other.statuses.first { it.startsWith("No match") }.lines()
        assertEquals("Best: alice", noMatch[1])
        assertEquals(listOf("Second: -1.000", "Threshold: 0.350", "Margin: 0.050"), noMatch.drop(3))
    }

    @Test
    fun theScannerSaysWhyAFrameIsRefused() {
        val straight = File("stubs/frames/alice/1_straight.png")
        // Stripping the outer brackets leaves the one face object, so it can be repeated or edited
        // inside a new list.
        val face = File("stubs/frames/alice/1_straight.json").readText().trim().removeSurrounding("[", "]")
        // Files are played in name order, and this first image has no JSON beside it.
        straight.copyTo(folder.root.resolve("1_none.png"))
        straight.copyTo(folder.root.resolve("2_two.png"))
        folder.root.resolve("2_two.json").writeText("[$face,$face]")
        straight.copyTo(folder.root.resolve("3_small.png"))
        // The box shrinks from 220 x 260 to 100 x 100.
        folder.root.resolve("3_small.json").writeText("[${face.replace("[210, 120, 430, 380]", "[260, 180, 360, 280]")}]")
        straight.copyTo(folder.root.resolve("4_turned.png"))
        // A yaw of 40 turns the face too far to be accepted.
        folder.root.resolve("4_turned.json").writeText("[${face.replace("\"yaw\": 0", "\"yaw\": 40")}]")

        val expected = listOf("No face detected", "Multiple faces detected", "Move closer", "Turn your face slightly toward the camera")
        // The folder loops, so the run ends as soon as all four statuses have been seen.
        val outcome = check(folder.root.path) { statuses -> statuses.containsAll(expected) }
        assertTrue(outcome.statuses.toString(), outcome.statuses.containsAll(expected))
    }

    @Test
    fun aPortraitFrameIsJudgedInItsUprightSize() {
        System.setProperty("camera.frames", "stubs/frames/bob")
        // The test camera stores each frame turned back by 90 degrees, so the scanner must turn it
        // upright before judging it.
        System.setProperty("camera.rotation", "90")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val guides = mutableListOf<FaceGuide>()
        val scanner = FaceScanner(activity, PreviewView(activity)).apply { onGuide = { guides += it } }
        try {
            scanner.start()
            runUntil { guides.isNotEmpty() }
        } finally {
            // The rotation property is cleared in finally so it cannot carry over into later
            // camera runs.
            scanner.shutdown()
            System.clearProperty("camera.rotation")
        }
        assertTrue(guides.first().centered)
        // The eye position is normalised by the upright 640 x 480 size, not by the turned 480 x
        // 640 size.
        assertEquals(PointF(360f / 640, 210f / 480), guides.first().leftEye)
    }

    @Test
    fun theAlignedFaceKeepsTheImagesLeftOnTheLeft() {
        val picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        Canvas(picture).run { drawColor(Color.RED); drawRect(100f, 0f, 200f, 100f, Paint().apply { color = Color.BLUE }) }
        // The image's left half is red and its right half is blue; the LEFT_EYE landmark sits at x
        // 120, in the blue half, and RIGHT_EYE at x 80, in the red half.
        val face = Face(
            Rect(50, 0, 150, 100), 0f, 0f, 0f,
            listOf(
                FaceLandmark(FaceLandmark.LEFT_EYE, PointF(120f, 40f)),
                FaceLandmark(FaceLandmark.RIGHT_EYE, PointF(80f, 40f)),
                FaceLandmark(FaceLandmark.NOSE_BASE, PointF(100f, 60f))
            )
        )
        val aligned = FaceAligner.align(picture, face)!!
        // Red on the left and blue on the right show that alignment does not mirror the image.
        assertEquals(Color.RED, aligned.getPixel(20, 56))
        assertEquals(Color.BLUE, aligned.getPixel(92, 56))
    }
}
