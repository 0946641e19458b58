/*
 * Runs a face enrolment flow: it reads a user id from the launching intent, shows a camera preview
 * with a guide overlay, asks the server to open enrolment, then sends scanner captures to the
 * server one sample at a time until five are accepted. Scanner callbacks (onStatus, onCapture)
 * route captures into uploadSample. The uploading flag turns away new uploads while one is
 * pending. After each accepted sample, applyCurrentPose moves the scanner to the next pose and the
 * scanner resumes. After the fifth, finishEnrollment stops the scanner and returns the id and
 * sample count. The flags finished and uploading are read and written from both the UI thread and
 * worker threads.
 */
package com.pelvazo.android.face_api

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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

class EnrollActivity : ComponentActivity() {
    private val apiClient = FaceApiClient()
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)

    private lateinit var statusText: TextView
    private lateinit var startButton: Button
    private lateinit var previewView: PreviewView
    private lateinit var overlayView: FaceScannerOverlay

    private lateinit var userId: String
    private var scanner: FaceScanner? = null

    /**
     * Counts only server-accepted samples and doubles as the pose index, so after n accepted
     * samples the scanner is asked for poseForSample(n).
     */
    private var enrolledCount = 0
    private val targetEnrollments = 5

    /**
     * Set once the result is delivered or the activity is destroyed; afterwards status and error
     * text stop updating and uploadSample returns at once.
     */
    private var finished = false
    /**
     * True from the start of an upload until its reply is handled; while true, onStatus neither
     * updates text nor captures, and uploadSample returns early.
     */
    private var uploading = false

    // Pose order for the 5 samples:
    // 1) look center, 2) left, 3) right, 4) up, 5) down.
    private fun poseForSample(index: Int): FacePose {
        // Indexes past 4 fall back to DOWN, but applyCurrentPose only ever passes 0 to 4, since
        // enrolment finishes when the count reaches 5.
        return when (index) {
            0 -> FacePose.STRAIGHT
            1 -> FacePose.LEFT
            2 -> FacePose.RIGHT
            3 -> FacePose.UP
            4 -> FacePose.DOWN
            else -> FacePose.DOWN
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or whitespace-only extra cancels the activity before any UI is built, so every
        // later method can rely on a non-blank userId.
        userId = intent.getStringExtra("user_id")?.trim().orEmpty()
        if (userId.isBlank()) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        buildUi()
    }

    private fun buildUi() {
        statusText = TextView(this).apply {
            text = "Enter user ID and press Start"
            textSize = 18f
            setPadding(24, 24, 24, 8)
        }

        startButton = Button(this).apply {
            text = "Start"
            setOnClickListener { startEnrollment() }
        }

        previewView = PreviewView(this).apply {
            visibility = View.GONE
        }

        val top = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 12)

            addView(startButton)
            addView(statusText)
        }

        // This second instance replaces the one above; it is the view placed in the camera
        // container and handed to FaceScanner.
        previewView = PreviewView(this).apply {
            visibility = View.GONE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }

        overlayView = FaceScannerOverlay(this)

        val cameraContainer = FrameLayout(this).apply {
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

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL

            addView(top)

            // A height of 0 with weight 1 makes the camera area fill all vertical space left below
            // the button and status text.
            addView(cameraContainer, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            ))
        }

        setContentView(root)
    }

    private fun startEnrollment() {
        startButton.isEnabled = false
        previewView.visibility = View.VISIBLE

        // Resets state so Start can be pressed again after a failed start, which re-enables the
        // button.
        enrolledCount = 0
        finished = false
        uploading = false

        val s = FaceScanner(this, previewView)
        s.showPoseProgress = true
        scanner = s

        // The server call runs off the UI thread; the scanner is started only after the server
        // answers with ok true.
        thread {
            try {
                val json = apiClient.startEnroll(userId)
                // A reply without an "ok" field counts as a refusal.
                val ok = json.optBoolean("ok", false)

                if (!ok) {
                    runOnUiThread {
                        statusText.text = "Could not start enrolment"
                        startButton.isEnabled = true
                    }
                    return@thread
                }

                runOnUiThread {
                    statusText.text = "Starting scanner..."
                    s.start()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    statusText.text = "Enroll start error: ${e.message}"
                    startButton.isEnabled = true
                }
            }
        }

        // These callbacks are attached before s.start() can run, because start is posted to the UI
        // thread, which is still executing this method.
        s.onGuide = { guide ->
            runOnUiThread {
                overlayView.updateGuide(guide)
            }
        }

        s.onStatus = onStatus@{ status ->
            if (!finished && !uploading) {
                runOnUiThread {
                    statusText.text = statusToText(status)
                }
            }

            // A Ready status triggers a capture directly, while onCapture also forwards
            // captures. uploadSample ignores whichever call arrives while an upload is in flight.
            if (!finished && !uploading && status == FaceScannerStatus.Ready) {
                // A null capture skips this Ready status silently; the next Ready status tries
                // again.
                val capture = s.capture() ?: return@onStatus
                uploadSample(userId, capture)
            }
        }

        s.onError = { t ->
            if (!finished) {
                runOnUiThread {
                    statusText.text = "Scanner error: ${t.message}"
                }
            }
        }

        s.onCapture = { capture ->
            uploadSample(userId, capture)
        }

        // With enrolledCount reset to 0, the first requested pose is STRAIGHT with the guide text
        // "Look straight".
        applyCurrentPose()
    }

    private fun uploadSample(userId: String, capture: FaceCapture) {
        if (finished || uploading) return

        // The flag is set before the worker thread starts, so a second call that arrives meanwhile
        // is turned away by the check above.
        uploading = true
        runOnUiThread {
            statusText.text = "Uploading sample ${enrolledCount + 1}/$targetEnrollments..."
        }

        thread {
            try {
                val json = apiClient.registerEmbedding(userId, capture.embedding)
                val ok = json.optBoolean("ok", false)

                // A refusal leaves enrolledCount unchanged, so the resumed scanner asks for the
                // same pose again.
                if (!ok) {
                    runOnUiThread {
                        statusText.text = "Upload failed"
                    }

                    uploading = false
                    scanner?.resume()
                    return@thread
                }

                enrolledCount += 1

                // Simple success feedback.
                toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 120)

                runOnUiThread {
                    overlayView.showCapturePulse()
                }

                // After the fifth accepted sample, 5 >= 5 finishes enrolment; uploading stays
                // true, so captures arriving before finished is set are still turned away.
                if (enrolledCount >= targetEnrollments) {
                    finishEnrollment(userId)
                } else {
                    uploading = false

                    runOnUiThread {
                        statusText.text = "Sample saved. Hold still for next sample."
                    }

                    // Runs on the worker thread with the new count; for example, after the first
                    // sample the count is 1, so the pose becomes LEFT with "Turn left".
                    applyCurrentPose()
                    scanner?.resume()
                }
            } catch (e: Exception) {
                // An exception is handled like a refusal: the count stays, the error is shown and
                // scanning resumes for the same pose.
                uploading = false

                runOnUiThread {
                    statusText.text = "Upload error: ${e.message}"
                }

                scanner?.resume()
            }
        }
    }

    private fun finishEnrollment(userId: String) {
        runOnUiThread {
            // The check makes a repeated call deliver the result only once.
            if (finished) return@runOnUiThread

            finished = true
            uploading = false

            scanner?.stop()

            val data = Intent().apply {
                putExtra("user_id", userId)
                putExtra("samples", enrolledCount)
            }

            // The caller receives the user id and the number of accepted samples, which is 5 on
            // this path.
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * The when covers every status; Message passes its own text through and Error shows the
     * wrapped exception's message.
     */
    private fun statusToText(status: FaceScannerStatus): String {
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

    private fun messageForPose(pose: FacePose): String {
        return when (pose) {
            // LOGIN is never returned by poseForSample, so enrolment never shows this text.
            FacePose.LOGIN -> "Look"
            FacePose.STRAIGHT -> "Look straight"
            FacePose.LEFT -> "Turn left"
            FacePose.RIGHT -> "Turn right"
            FacePose.UP -> "Look up"
            FacePose.DOWN -> "Look down"
        }
    }

    private fun applyCurrentPose() {
        val pose = poseForSample(enrolledCount)

        scanner?.requiredPose = pose
        // The index matches the number of samples accepted so far, so sample n+1 uses index n.
        scanner?.currentPoseIndex = enrolledCount
        scanner?.guideMessage = messageForPose(pose)
    }

    override fun onDestroy() {
        super.onDestroy()
        toneGenerator.release()
        // Setting finished stops late scanner callbacks and pending uploads from changing the
        // screen or delivering a result.
        finished = true
        scanner?.shutdown()
    }
}
