/*
 * Runs a face scanner in the login pose, identifies the captured face against a remote service,
 * and returns the matched user to the caller. onCreate builds the layout and starts the scanner.
 * The scanner's status callback calls capture() whenever it reports Ready, and handleCapture sends
 * the embedding to the API client on a worker thread. A match goes through finishWithUser, which
 * sets the activity result and closes the screen. A miss or an error shows details on screen and
 * resumes the scanner. The checking and finished flags gate every callback so that only one
 * identify request is in flight at a time and nothing more happens after the activity finishes.
 */
package com.pelvazo.android.face_api

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.camera.view.PreviewView
import com.pelvazo.android.face_api.camera.FaceCapture
import com.pelvazo.android.face_api.camera.FacePose
import com.pelvazo.android.face_api.camera.FaceScanner
import com.pelvazo.android.face_api.camera.FaceScannerStatus
import com.pelvazo.android.face_api.network.FaceApiClient
import com.pelvazo.android.face_api.ui.FaceScannerOverlay
import kotlin.concurrent.thread

class CheckActivity : ComponentActivity() {

    private lateinit var statusText: TextView
    private lateinit var overlayView: FaceScannerOverlay
    private lateinit var previewView: PreviewView

    private var scanner: FaceScanner? = null
    private val apiClient = FaceApiClient()

    /**
     * Stays true while an identify request is running; while it is set, new captures are blocked
     * and status updates are ignored, so the checking or no-match text remains visible.
     */
    private var checking = false
    /**
     * Set once, by finishWithUser or onDestroy, and never cleared; after that the status and error
     * callbacks leave the UI alone.
     */
    private var finished = false
    /**
     * The timeMs extra measures from onCreate, so it includes model loading, camera start and any
     * failed attempts before the match.
     */
    private var startedCapture: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startedCapture = System.currentTimeMillis()

        buildUi()
        startScanner()
    }

    private fun buildUi() {
        statusText = TextView(this).apply {
            text = "Preparing scanner..."
            textSize = 20f
            setPadding(24, 24, 24, 16)
            gravity = Gravity.CENTER
        }

        previewView = PreviewView(this).apply {
            visibility = View.VISIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }

        overlayView = FaceScannerOverlay(this)

        // Both children fill the frame, and the overlay is added second so it draws over the
        // camera preview.
        val cameraArea = FrameLayout(this).apply {
            addView(
                previewView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )

            addView(
                overlayView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(statusText)
            // A height of 0 with weight 1 gives the camera area all the vertical space below the
            // status text.
            addView(
                cameraArea,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
        }

        setContentView(layout)
    }

    private fun startScanner() {
        FaceScanner(
            activity = this,
            previewView = previewView
        ).apply {
            currentPoseIndex = -1
            // Stored before callbacks are wired so they can reach it right away
            this@CheckActivity.scanner = this
            requiredPose = FacePose.LOGIN

            // The work is posted with runOnUiThread so the overlay is changed on the main thread,
            // whatever thread the scanner calls from.
            onGuide = { guide ->
                runOnUiThread {
                    overlayView.updateGuide(guide)
                }
            }

            onStatus = { status ->
                if (!finished && !checking) {
                    runOnUiThread {
                        statusText.text = statusToText(status)
                    }
                }

                if (!finished && !checking && status == FaceScannerStatus.Ready) {
                    // capture() runs inside the status callback; a null result just waits for the
                    // next Ready status.
                    val capture = capture()

                    if (capture != null) {
                        handleCapture(capture)
                    }
                }
            }

            onError = { error ->
                if (!finished) {
                    runOnUiThread {
                        statusText.text = "Scanner error: ${error.message}"
                    }
                }
            }

            start()
        }
    }

    private fun handleCapture(capture: FaceCapture) {
        // handleCapture sets checking synchronously in the same call, so a second Ready that
        // arrives after this point is ignored.
        if (finished || checking) return

        checking = true

        runOnUiThread {
            statusText.text = "Checking..."
        }

        // The network call runs off the main thread, and every UI change is posted back with
        // runOnUiThread.
        thread {
            try {
                val response = apiClient.identifyEmbedding(
                    embedding = capture.embedding
                )

                // Missing fields fall back to false, "" or -1.0, so a reply without "match" takes
                // the no-match path and shows -1.000 values.
                val match = response.optBoolean("match", false)
                val userId = response.optString("user_id", "")
                val distance = response.optDouble("distance", -1.0)
                val secondDistance = response.optDouble("second_best_distance", -1.0)
                val threshold = response.optDouble("threshold", -1.0)
                val margin = response.optDouble("margin", -1.0)

                Log.d(
                    "CHECK",
                    "match=$match userId=$userId distance=$distance second=$secondDistance response=$response"
                )

                // Both conditions are needed: match=true with an empty user_id still counts as no
                // match.
                if (match && userId.isNotBlank()) {
                    finishWithUser(
                        userId = userId,
                        distance = distance
                    )
                    // Returning here skips clearing checking and calling resume, so no new capture
                    // can start before finishWithUser's posted block runs.
                    return@thread
                }

                runOnUiThread {
                    statusText.text = buildString {
                        append("No match\n")
                        append("Best: $userId\n")
                        // format rounds to three decimals, e.g. 0.4567 becomes "0.457", and an
                        // absent field shows as "-1.000".
                        append("Distance: %.3f\n".format(distance))
                        append("Second: %.3f\n".format(secondDistance))
                        append("Threshold: %.3f\n".format(threshold))
                        append("Margin: %.3f".format(margin))
                    }
                }

                // checking is cleared before resume so that the scanner's next Ready status can
                // start another attempt.
                checking = false
                scanner?.resume()
            } catch (e: Exception) {
                Log.e("CHECK", "Identify failed", e)

                runOnUiThread {
                    statusText.text = "Identify error: ${e.message}"
                }

                // Any exception, from the request or from reading the reply, ends the same way:
                // the message is shown and scanning resumes.
                checking = false
                scanner?.resume()
            }
        }
    }

    private fun finishWithUser(
        userId: String,
        distance: Double
    ) {
        runOnUiThread {
            // Checked on the main thread because onDestroy may already have set finished, which
            // keeps the result from being set twice.
            if (finished) return@runOnUiThread

            finished = true
            checking = false

            scanner?.stop()

            val result = Intent().apply {
                putExtra("user_id", userId)
                putExtra("distance", distance)
                // For example, if onCreate ran at 1000 ms and this runs at 4500 ms, timeMs is
                // 3500.
                putExtra("timeMs", System.currentTimeMillis() - startedCapture)
            }

            setResult(RESULT_OK, result)
            finish()
        }
    }

    private fun statusToText(status: FaceScannerStatus): String {
        // The when covers every listed status object plus the Message and Error subclasses; Paused
        // is shown as "Processing...".
        return when (status) {
            FaceScannerStatus.Idle -> "Idle"
            FaceScannerStatus.LoadingModel -> "Loading face model..."
            FaceScannerStatus.Ready -> "Ready"
            FaceScannerStatus.StartingCamera -> "Starting camera..."
            FaceScannerStatus.LookingForFace -> "Look at the camera"
            FaceScannerStatus.NoFace -> "No face detected"
            FaceScannerStatus.MultipleFaces -> "Multiple faces detected"
            FaceScannerStatus.Capturing -> "Capturing face..."
            FaceScannerStatus.Paused -> "Processing..."
            FaceScannerStatus.Stopped -> "Stopped"
            is FaceScannerStatus.Message -> status.text
            is FaceScannerStatus.Error -> "Error: ${status.error.message}"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // finished is set before shutdown, so any status or error callback that comes in
        // afterwards leaves the UI alone.
        finished = true
        scanner?.shutdown()
    }
}
