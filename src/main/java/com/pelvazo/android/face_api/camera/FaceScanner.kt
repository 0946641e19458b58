/*
 * Runs a front-camera preview and per-frame face analysis, and turns a steady, correctly posed
 * single face into a scored FaceCapture with an embedding. Frames flow from the CameraX analyzer
 * into analyzeFrame, then through the detector into processFaces. processFaces filters them by
 * face count, angles, size and landmark stillness, then builds an aligned bitmap and passes it to
 * processCandidateCapture. That step keeps the highest-quality candidate over a short window of
 * frames. Shared mutable fields carry the stability timer, the capture window and the paused flag
 * between frames. Callers use start, then capture or resume after Ready, and finally stop or
 * shutdown.
 */
package com.pelvazo.android.face_api.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import com.pelvazo.android.face_api.model.FaceAligner
import com.pelvazo.android.face_api.model.FaceEmbedder
import com.pelvazo.android.face_api.model.FaceEngine
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Camera preview with face detection that guides the user into a required pose
 * and prepares the best stable, aligned face capture with its embedding.
 *
 * Results are reported through small nullable event hooks.
 */
class FaceScanner(
    private val activity: ComponentActivity,
    private val previewView: PreviewView,
) {

    companion object {
        /**
         * Average pixel shift of the eyes and nose base between consecutive frames that still
         * counts as holding still; it also scales movementScore.
         */
        private const val MAX_LANDMARK_MOVEMENT_PX = 4f
        /**
         * Bounding-box floor checked by getQualityProblem; a 119-pixel-wide box is rejected with
         * "Move closer".
         */
        private const val MIN_FACE_WIDTH = 120
        private const val MIN_FACE_HEIGHT = 120

        /**
         * These angle limits reject frames in getQualityProblem and also normalise each term of
         * poseScore in calculateQuality.
         */
        private const val MAX_YAW_DEGREES = 35f
        private const val MAX_PITCH_DEGREES = 30f
        private const val MAX_ROLL_DEGREES = 30f

        /**
         * Smallest box side that earns a full sizeScore; 110 pixels scores 0.5.
         */
        private const val MIN_GOOD_FACE_SIZE = 220f

        // How long the landmarks must stay still before frames are captured.
        private const val REQUIRED_STABLE_MS = 350L
        /**
         * Candidates collected per window before a capture is prepared, except for LOGIN, which
         * needs 2.
         */
        private const val BEST_CAPTURE_FRAMES = 6
    }

    /**
     * Every call site uses ?.invoke, so an unset hook is skipped silently.
     */
    var onStatus: ((FaceScannerStatus) -> Unit)? = null
    var onGuide: ((FaceGuide) -> Unit)? = null
    var onCapture: ((FaceCapture) -> Unit)? = null
    var onError: ((Throwable) -> Unit)? = null

    /** Optional dynamic guide message override. */
    var guideMessage: String? = null

    /** Current guide progress index. */
    var currentPoseIndex: Int = 0

    /** Whether the guide shows pose progress. */
    var showPoseProgress: Boolean = false

    /** Pose currently expected by the preview guide. */
    var requiredPose: FacePose = FacePose.STRAIGHT

    /**
     * Changed only by start, stop and a failed camera bind.
     */
    var isRunning: Boolean = false
        private set

    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * A single thread, so the analyzer never runs two frames at once.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Mirrors whether preparedCapture holds a value; capture() and resume() clear it.
     */
    private var captureReady = false
    /**
     * True while a frame is inside the detector; later frames are closed unprocessed until the
     * complete listener clears it.
     */
    private var processingFrame = false
    /**
     * Set once a capture is prepared, so frames are dropped until resume(); stop and start also
     * clear it.
     */
    private var paused = false
    /**
     * Start time of the current still, correctly posed hold; it restarts whenever the landmarks
     * move or the pose is wrong.
     */
    private var stableSinceMs = 0L
    /**
     * Landmarks from the last usable frame; null means the next usable frame starts a new hold.
     */
    private var previousLandmarks: LandmarkSnapshot? = null
    /**
     * Winner of the last finished window, kept until capture() or resume() takes or drops it.
     */
    private var preparedCapture: FaceCapture? = null
    /**
     * Window state: how many candidates were scored and the best one so far; resetCaptureWindow
     * clears all of it.
     */
    private var collectingBestCapture = false
    private var captureWindowStartMs = 0L
    private var captureWindowFrameCount = 0
    private var bestCapture: FaceCapture? = null
    private var bestQuality = 0f

    /**
     * Created on first use; landmark mode ALL is needed because both LandmarkSnapshot and the
     * guide read eye and nose positions.
     */
    private val detector: FaceDetector by lazy {
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .setMinFaceSize(0.25f)
            .build()

        FaceDetection.getClient(options)
    }

    /** Start camera and face detection. */
    fun start() {
        // Calling start twice has no effect.
        if (isRunning) return

        // Refuses to open the camera without a loaded embedder, reporting the error through both
        // hooks.
        if (FaceEngine.getEmbedder() == null) {
            val error = IllegalStateException("Face model is not ready")
            onError?.invoke(error)
            onStatus?.invoke(FaceScannerStatus.Error(error))
            return
        }

        // State is cleared before the camera binds, so the first analysed frame starts a fresh
        // hold and window.
        isRunning = true
        paused = false
        processingFrame = false
        resetStability()
        resetCaptureWindow()

        onStatus?.invoke(FaceScannerStatus.StartingCamera)
        startCamera()
    }

    /** Stop camera and face detection. */
    fun stop() {
        // Calling stop twice, or stop before start, has no effect.
        if (!isRunning) return

        isRunning = false
        paused = false
        processingFrame = false
        resetStability()
        resetCaptureWindow()
        // Unbinding stops preview and analysis; a preparedCapture is left in place for capture().
        cameraProvider?.unbindAll()
        onStatus?.invoke(FaceScannerStatus.Stopped)
    }

    /** Resume scanning after capture has been consumed. */
    fun resume() {
        // Also serves to drop a prepared capture that was never taken, since preparedCapture is
        // cleared here.
        if (!isRunning) return

        paused = false
        processingFrame = false
        captureReady = false
        preparedCapture = null
        resetStability()
        resetCaptureWindow()
        onStatus?.invoke(FaceScannerStatus.LookingForFace)
    }

    /**
     * Reading the lazy detector here creates the client if no frame ever did, before closing it.
     */
    fun shutdown() {
        stop()
        detector.close()
        cameraExecutor.shutdown()
    }

    private fun startCamera() {
        // The provider arrives asynchronously; the listener below runs on the main executor.
        val future = ProcessCameraProvider.getInstance(activity)

        future.addListener(
            {
                // stop() before the provider arrived leaves the camera unbound.
                if (!isRunning) return@addListener
                try {
                    cameraProvider = future.get()

                    val preview = Preview.Builder()
                        .build()
                        .also {
                            it.setSurfaceProvider(previewView.surfaceProvider)
                        }

                    // Dropping all but the newest frame keeps analysis current while a frame is
                    // still in the detector.
                    val analysis = ImageAnalysis.Builder()
                        .setTargetResolution(Size(640, 480))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                        .also {
                            it.setAnalyzer(cameraExecutor) { imageProxy ->
                                analyzeFrame(imageProxy)
                            }
                        }

                    // Clears any earlier binding so that repeated starts do not stack use cases.
                    cameraProvider?.unbindAll()

                    // Binding to the activity ties the camera to its lifecycle, alongside stop().
                    cameraProvider?.bindToLifecycle(
                        activity,
                        CameraSelector.DEFAULT_FRONT_CAMERA,
                        preview,
                        analysis
                    )

                    onStatus?.invoke(FaceScannerStatus.LookingForFace)
                } catch (t: Throwable) {
                    // A failed bind leaves the scanner stopped, so a later start() can try again.
                    isRunning = false
                    onError?.invoke(t)
                    onStatus?.invoke(FaceScannerStatus.Error(t))
                }
            },
            ContextCompat.getMainExecutor(activity)
        )
    }

    /**
     * Each ImageProxy must be closed exactly once; every early return here closes it.
     */
    private fun analyzeFrame(imageProxy: ImageProxy) {
        if (!isRunning || paused || processingFrame) {
            imageProxy.close()
            return
        }

        // A proxy without a media image has nothing to detect and is released at once.
        val mediaImage = imageProxy.image ?: run {
            imageProxy.close()
            return
        }

        // Set before process() so that frames arriving meanwhile are skipped by the guard above.
        processingFrame = true

        val image = InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees
        )

        // The proxy stays open after process() returns, because processFaces reads its planes; the
        // complete listener closes it and clears processingFrame whether detection succeeded or
        // failed.
        detector.process(image)
            .addOnSuccessListener { faces ->
                processFaces(faces, imageProxy)
            }
            .addOnFailureListener { throwable ->
                onError?.invoke(throwable)
                onStatus?.invoke(FaceScannerStatus.Error(throwable))
            }
            .addOnCompleteListener {
                processingFrame = false
                imageProxy.close()
            }
    }

    /**
     * Applies its checks in order, cheapest first, and each failed check stops the frame with a
     * status message. Most failures also reset stability, so a hold must restart from scratch.
     */
    private fun processFaces(
        faces: List<Face>,
        imageProxy: ImageProxy
    ) {
        // stop() or a prepared capture may have arrived while detection ran.
        if (!isRunning || paused) return

        if (faces.isEmpty()) {
            resetStability()
            onStatus?.invoke(FaceScannerStatus.NoFace)
            return
        }

        if (faces.size > 1) {
            resetStability()
            onStatus?.invoke(FaceScannerStatus.MultipleFaces)
            return
        }

        val face = faces.first()
        // The pose match is computed first, so the guide reflects it even when a later check stops
        // the frame.
        val poseOk = poseMatches(face)

        // The face is reported in the upright frame, whose sides a 90 or 270 degree rotation swaps.
        val upright = imageProxy.imageInfo.rotationDegrees % 180 == 0
        // Example: a 640x480 proxy with rotation 270 gives frameWidth 480 and frameHeight 640.
        val frameWidth = if (upright) imageProxy.width else imageProxy.height
        val frameHeight = if (upright) imageProxy.height else imageProxy.width

        // Sent on every single-face frame with zero progress; later steps may send a second guide
        // for the same frame.
        val currentGuide = buildGuide(
            face = face,
            poseCorrect = poseOk,
            frameWidth = frameWidth,
            frameHeight = frameHeight,
            progress = 0f
        )
        onGuide?.invoke(currentGuide)

        // Coarse angle and size limits, separate from the stricter requiredPose test.
        val qualityProblem = getQualityProblem(face)

        if (qualityProblem != null) {
            resetStability()
            onStatus?.invoke(FaceScannerStatus.Message(qualityProblem))
            return
        }

        // A face without all three landmarks cannot be tracked for stillness.
        val currentLandmarks = LandmarkSnapshot.fromFace(face)

        if (currentLandmarks == null) {
            resetStability()
            onStatus?.invoke(
                FaceScannerStatus.Message("Could not read face landmarks")
            )
            return
        }

        val nowMs = System.currentTimeMillis()
        val previous = previousLandmarks

        // The first usable frame only starts the hold, since there is nothing yet to measure
        // movement against.
        if (previous == null) {
            previousLandmarks = currentLandmarks
            stableSinceMs = nowMs

            onStatus?.invoke(
                FaceScannerStatus.Message("Hold still")
            )
            return
        }

        // Measured in detector pixels between this frame and the previous usable one, not from the
        // start of the hold.
        val movement = previous.averageMovementTo(currentLandmarks)

        val landmarksStable = movement <= MAX_LANDMARK_MOVEMENT_PX

        // Movement restarts the timer but keeps the new landmarks as the reference for the next
        // frame.
        if (!landmarksStable) {
            previousLandmarks = currentLandmarks
            stableSinceMs = nowMs

            onStatus?.invoke(
                FaceScannerStatus.Message("Hold still")
            )
            return
        }

        // The reference moves each frame, so slow drift of up to 4 pixels per frame still counts
        // as still.
        previousLandmarks = currentLandmarks

        // A wrong pose restarts the timer without clearing landmarks, so the hold begins once the
        // pose matches.
        if (!poseOk) {
            stableSinceMs = nowMs

            onStatus?.invoke(
                FaceScannerStatus.Message("Move into position")
            )
            onGuide?.invoke(
                buildGuide(
                    face = face,
                    poseCorrect = poseOk,
                    frameWidth = frameWidth,
                    frameHeight = frameHeight,
                    progress = 0f,
                )
            )
            return
        }

        val stableForMs = nowMs - stableSinceMs
        // Example: 175 ms into the hold gives progress 175 / 350 = 0.5; past 350 ms it stays at 1.
        val captureProgress = (stableForMs / REQUIRED_STABLE_MS.toFloat()).coerceIn(0f, 1f)
        onGuide?.invoke(
            buildGuide(
                face = face,
                poseCorrect = poseOk,
                frameWidth = frameWidth,
                frameHeight = frameHeight,
                progress = captureProgress,
            )
        )

        // Frames arriving before the hold is long enough only update the guide and the countdown
        // message.
        if (stableForMs < REQUIRED_STABLE_MS) {
            onStatus?.invoke(
                FaceScannerStatus.Message(
                    "Hold still (${stableForMs}ms)"
                )
            )
            return
        }

        // From here the hold is complete, and each frame becomes a candidate; the timer keeps
        // running, so later frames also pass.
        val fullBitmap = imageProxyToBitmap(imageProxy)
            ?: run {
                resetStability()
                onStatus?.invoke(
                    FaceScannerStatus.Message("Could not read camera frame")
                )
                return
            }

        // A null result from FaceAligner.align restarts the hold.
        val alignedFaceBitmap = FaceAligner.align(fullBitmap, face)
            ?: run {
                resetStability()
                onStatus?.invoke(
                    FaceScannerStatus.Message("Could not align face")
                )
                return
            }

        // Checked again because the embedder is read at call time, not cached from start().
        val embedder = FaceEngine.getEmbedder()
            ?: run {
                resetStability()
                onStatus?.invoke(FaceScannerStatus.LoadingModel)
                return
            }

        // The centered and correctSize flags of the guide are not consulted here; they only zero
        // the displayed progress.
        processCandidateCapture(
            face = face,
            alignedBitmap = alignedFaceBitmap,
            stableForMs = stableForMs,
            movement = movement,
            embedder = embedder,
        )
    }

    /**
     * Returns the first failing rule, in the order yaw, pitch, roll, size, or null when all pass.
     */
    private fun getQualityProblem(face: Face): String? {
        val yawAbs = abs(face.headEulerAngleY)
        val pitchAbs = abs(face.headEulerAngleX)
        val rollAbs = abs(face.headEulerAngleZ)

        if (yawAbs > MAX_YAW_DEGREES) {
            return "Turn your face slightly toward the camera"
        }

        if (pitchAbs > MAX_PITCH_DEGREES) {
            return "Look more directly at the camera"
        }

        if (rollAbs > MAX_ROLL_DEGREES) {
            return "Keep your head upright"
        }

        val box = face.boundingBox

        if (box.width() < MIN_FACE_WIDTH || box.height() < MIN_FACE_HEIGHT) {
            return "Move closer"
        }

        return null
    }

    /**
     * Weighted score in 0..1. Example: yaw 7, pitch 6 and roll 3 give a poseScore of 1 −
     * (0.2+0.2+0.1)/3 ≈ 0.833. A movement of 1 pixel gives 0.75, a held time of at least 350 ms
     * gives 1, and a 200-pixel side gives about 0.909. The total is 0.2625 + 0.25 + 0.208 + 0.136
     * ≈ 0.857.
     */
    private fun calculateQuality(
        face: Face,
        stableForMs: Long,
        movement: Float
    ): Float {
        val yawAbs = abs(face.headEulerAngleY)
        val pitchAbs = abs(face.headEulerAngleX)
        val rollAbs = abs(face.headEulerAngleZ)

        // Frames reaching this point passed getQualityProblem, so each ratio is at most 1 and the
        // score is not negative.
        val poseScore =
            1f -
                    ((yawAbs / MAX_YAW_DEGREES) +
                            (pitchAbs / MAX_PITCH_DEGREES) +
                            (rollAbs / MAX_ROLL_DEGREES)) / 3f

        val movementScore =
            (1f - movement / MAX_LANDMARK_MOVEMENT_PX).coerceIn(0f, 1f)

        // When called from processFaces, stableForMs is already at least REQUIRED_STABLE_MS, so
        // this term is 1.
        val stabilityScore =
            (stableForMs / REQUIRED_STABLE_MS.toFloat()).coerceIn(0f, 1f)

        val box = face.boundingBox
        val smallestSide =
            minOf(box.width(), box.height()).toFloat()

        val sizeScore =
            (smallestSide / MIN_GOOD_FACE_SIZE).coerceIn(0f, 1f)

        // The weights sum to 1, so a perfect frame scores exactly 1.
        return (
                movementScore * 0.35f +
                        stabilityScore * 0.25f +
                        poseScore.coerceIn(0f, 1f) * 0.25f +
                        sizeScore * 0.15f
                ).coerceIn(0f, 1f)
    }

    /**
     * Leaves the capture window alone, so candidates already counted in a window survive a broken
     * hold.
     */
    private fun resetStability() {
        stableSinceMs = 0L
        previousLandmarks = null
    }

    /**
     * Converts the YUV frame into NV21, then into a rotated JPEG, then decodes a Bitmap. It is not
     * mirrored, so that it matches the detector's landmarks.
     */
    private fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap? {
        // Returns null only if the final JPEG bytes cannot be decoded.
        val jpegBytes = imageProxyToJpeg(imageProxy) ?: return null
        return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
    }

    /**
     * Encodes the frame, decodes it and rotates it upright, then encodes it again; the output is
     * in the same upright orientation as the detector's coordinates.
     */
    private fun imageProxyToJpeg(imageProxy: ImageProxy): ByteArray? {
        val nv21 = yuv420ToNv21(imageProxy)

        val yuvImage = YuvImage(
            nv21,
            ImageFormat.NV21,
            imageProxy.width,
            imageProxy.height,
            null
        )

        val out = ByteArrayOutputStream()

        // The crop covers the whole frame; 90 is the JPEG quality.
        yuvImage.compressToJpeg(
            Rect(
                0,
                0,
                imageProxy.width,
                imageProxy.height
            ),
            90,
            out
        )

        val jpegBytes = out.toByteArray()

        // If this decode fails, the first JPEG is returned as is, not rotated.
        val decodedBitmap =
            BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
                ?: return jpegBytes

        val rotationDegrees = imageProxy.imageInfo.rotationDegrees

        // Rotation brings the frame upright, as the detector's coordinates are.
        val matrix = Matrix().apply {
            postRotate(rotationDegrees.toFloat())
        }

        // Filtering smooths the resampling; with rotation 90 or 270 the width and height swap.
        val rotatedBitmap = Bitmap.createBitmap(
            decodedBitmap,
            0,
            0,
            decodedBitmap.width,
            decodedBitmap.height,
            matrix,
            true
        )

        val rotatedOut = ByteArrayOutputStream()

        rotatedBitmap.compress(
            Bitmap.CompressFormat.JPEG,
            90,
            rotatedOut
        )

        return rotatedOut.toByteArray()
    }

    /**
     * Builds NV21 from the three YUV_420_888 planes, honouring row and pixel strides. Example:
     * 640x480 gives 307200 luma bytes plus 153600 chroma bytes.
     */
    private fun yuv420ToNv21(imageProxy: ImageProxy): ByteArray {
        val image =
            imageProxy.image ?: throw IllegalStateException("No image")

        val width = image.width
        val height = image.height

        val ySize = width * height
        val uvSize = ySize / 4 * 2

        val nv21 = ByteArray(ySize + uvSize)

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer

        var output = 0

        // Copy Y plane.
        for (row in 0 until height) {
            // Seeking per row skips any padding beyond width in each stride.
            yBuffer.position(row * yPlane.rowStride)
            yBuffer.get(nv21, output, width)
            output += width
        }

        // Chroma is subsampled by two in each direction; integer division drops an odd last row or
        // column.
        val chromaHeight = height / 2
        val chromaWidth = width / 2

        // NV21 stores interleaved V then U.
        for (row in 0 until chromaHeight) {
            for (col in 0 until chromaWidth) {
                val vIndex =
                    row * vPlane.rowStride +
                            col * vPlane.pixelStride

                val uIndex =
                    row * uPlane.rowStride +
                            col * uPlane.pixelStride

                // Each output pair is V followed by U, as the NV21 layout needs.
                nv21[output++] = vBuffer.get(vIndex)
                nv21[output++] = uBuffer.get(uIndex)
            }
        }

        return nv21
    }

    /**
     * Returns and clears the prepared best face capture.
     */
    fun capture(): FaceCapture? {
        // Returns null when no window has finished; a second call after a success also returns
        // null.
        val capture = preparedCapture ?: return null

        // Clearing does not unpause; resume() must be called to scan again.
        preparedCapture = null
        captureReady = false

        return capture
    }

    /**
     * Computes placement hints in the upright frame and reports progress only when centering, size
     * and pose all pass.
     */
    private fun buildGuide(
        face: Face,
        poseCorrect: Boolean,
        frameWidth: Int,
        frameHeight: Int,
        progress: Float = 0f
    ): FaceGuide {
        val box = face.boundingBox

        val faceCenterX = box.centerX().toFloat()
        val faceCenterY = box.centerY().toFloat()

        val frameWidthF = frameWidth.toFloat()
        val frameHeightF = frameHeight.toFloat()

        // Example: in a 480x640 frame the box width must be within 86.4..312 and its height within
        // 115.2..416.
        val minFaceWidth = frameWidthF * 0.18f
        val maxFaceWidth = frameWidthF * 0.65f
        val minFaceHeight = frameHeightF * 0.18f
        val maxFaceHeight = frameHeightF * 0.65f

        val dxFromCenter = faceCenterX - (frameWidthF / 2f)
        val dyFromCenter = faceCenterY - (frameHeightF / 2f)

        // Centered means the box centre lies within 12% of each frame side from the middle; in a
        // 480x640 frame that is 57.6 by 76.8 pixels.
        val centered =
            abs(dxFromCenter) < frameWidthF * 0.12f &&
                    abs(dyFromCenter) < frameHeightF * 0.12f

        val correctSize =
            box.width() >= minFaceWidth &&
                    box.width() <= maxFaceWidth &&
                    box.height() >= minFaceHeight &&
                    box.height() <= maxFaceHeight

        val captureProgress =
            if (centered && correctSize && poseCorrect) {
                progress.coerceIn(0f, 1f)
            } else {
                0f
            }

        return FaceGuide(
            centered = centered,
            correctSize = correctSize,
            poseCorrect = poseCorrect,
            progress = captureProgress,
            requiredPose = requiredPose,
            moveX = dxFromCenter,
            moveY = dyFromCenter,
            currentPoseIndex = currentPoseIndex,
            totalPoses = 5,
            showPoseProgress = showPoseProgress,
            message = guideMessage,
            leftEye = normalisedLandmark(face, frameWidth, frameHeight, FaceLandmark.LEFT_EYE),
            rightEye = normalisedLandmark(face, frameWidth, frameHeight, FaceLandmark.RIGHT_EYE),
            nose = normalisedLandmark(face, frameWidth, frameHeight, FaceLandmark.NOSE_BASE)
        )
    }

    /**
     * Scales a landmark to 0..1 of the frame; (240, 320) in a 480x640 frame becomes (0.5, 0.5).
     */
    private fun normalisedLandmark(face: Face, frameWidth: Int, frameHeight: Int, type: Int): PointF? {
        val point = face.getLandmark(type)?.position ?: return null
        return PointF(point.x / frameWidth, point.y / frameHeight)
    }

    /**
     * Uses only yaw and pitch, with tighter bands than getQualityProblem; LEFT requires a yaw
     * above 12 and DOWN a pitch below −10.
     */
    private fun poseMatches(face: Face): Boolean {
        val y = face.headEulerAngleY
        val p = face.headEulerAngleX
        return when (requiredPose) {
            FacePose.STRAIGHT -> abs(y) < 8f && abs(p) < 8f
            FacePose.LEFT -> y > 12f
            FacePose.RIGHT -> y < -12f
            FacePose.UP -> p > 10f
            FacePose.DOWN -> p < -10f
            FacePose.LOGIN -> abs(y) < 20f && abs(p) < 18f
        }
    }

    /**
     * Called on start, stop, resume, a failed candidate and after each finished window.
     */
    private fun resetCaptureWindow() {
        collectingBestCapture = false
        captureWindowStartMs = 0L
        captureWindowFrameCount = 0
        bestCapture = null
        bestQuality = 0f
    }

    private fun requiredBestFrames(): Int {
        return when (requiredPose) {
            FacePose.LOGIN -> 2
            else -> BEST_CAPTURE_FRAMES
        }
    }

    /**
     * Scores and embeds the candidate, then keeps the best one of the window; once enough frames
     * are counted it prepares the capture and pauses. It returns true only when a capture was
     * prepared.
     */
    private fun processCandidateCapture(
        face: Face,
        alignedBitmap: Bitmap,
        stableForMs: Long,
        movement: Float,
        embedder: FaceEmbedder,
    ): Boolean {
        try {
            onStatus?.invoke(FaceScannerStatus.Capturing)

            val quality = calculateQuality(
                face = face,
                stableForMs = stableForMs,
                movement = movement
            )

            // Every candidate is embedded, including those that do not become the best.
            val embedding = embedder.getEmbedding(alignedBitmap)

            val candidate = FaceCapture(
                embedding = embedding,
                alignedBitmap = alignedBitmap,
                face = face,
                quality = quality,
                yaw = face.headEulerAngleY,
                pitch = face.headEulerAngleX,
                roll = face.headEulerAngleZ,
                timestamp = System.currentTimeMillis()
            )

            // The first candidate after a reset opens the window.
            if (!collectingBestCapture) {
                collectingBestCapture = true
                captureWindowStartMs = System.currentTimeMillis()
                captureWindowFrameCount = 0
                bestCapture = null
                bestQuality = 0f
            }

            // Each frame counts towards the window whether or not it wins.
            captureWindowFrameCount++

            if (quality > bestQuality || bestCapture == null) {
                bestQuality = quality
                bestCapture = candidate
            }

            val requiredFrames = requiredBestFrames()
            // Example: for LOGIN the first frame reports 1/2 and the second one finishes the
            // window.
            if (captureWindowFrameCount < requiredFrames) {
                onStatus?.invoke(
                    FaceScannerStatus.Message(
                        "Choosing best frame ${captureWindowFrameCount}/${requiredFrames}"
                    )
                )
                return false
            }

            // Pausing before Ready is reported means no further frame can overwrite
            // preparedCapture.
            paused = true
            resetStability()
            preparedCapture = bestCapture
            captureReady = preparedCapture != null
            resetCaptureWindow()

            onStatus?.invoke(FaceScannerStatus.Ready)
            return true
        } catch (t: Throwable) {
            resetStability()
            resetCaptureWindow()
            onError?.invoke(t)
            onStatus?.invoke(FaceScannerStatus.Error(t))
            return false
        }
    }

    /**
     * Holds the eye and nose base positions of one frame, used to measure stillness between
     * frames.
     */
    private data class LandmarkSnapshot(
        val leftEye: PointF,
        val rightEye: PointF,
        val nose: PointF
    ) {
        /**
         * Mean straight-line shift of the three points; shifts of 3, 4 and 5 pixels average to 4.
         */
        fun averageMovementTo(other: LandmarkSnapshot): Float {
            return (
                    distance(leftEye, other.leftEye) +
                            distance(rightEye, other.rightEye) +
                            distance(nose, other.nose)
                    ) / 3f
        }

        /**
         * Example: dx 3 and dy 4 give 5.
         */
        private fun distance(a: PointF, b: PointF): Float {
            val dx = a.x - b.x
            val dy = a.y - b.y
            return sqrt(dx * dx + dy * dy)
        }

        companion object {
            /**
             * Returns null unless all three landmarks are present.
             */
            fun fromFace(face: Face): LandmarkSnapshot? {
                val leftEye = face
                    .getLandmark(FaceLandmark.LEFT_EYE)
                    ?.position

                val rightEye = face
                    .getLandmark(FaceLandmark.RIGHT_EYE)
                    ?.position

                val nose = face
                    .getLandmark(FaceLandmark.NOSE_BASE)
                    ?.position

                return if (leftEye != null && rightEye != null && nose != null) {
                    LandmarkSnapshot(leftEye, rightEye, nose)
                } else {
                    null
                }
            }
        }
    }
}
