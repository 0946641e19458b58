/*
 * Custom view that paints a face-positioning guide from the latest FaceGuide state: a dimmed
 * backdrop with a clear oval, the oval outline and a progress arc, a direction or pose glyph, a
 * dashed crosshair, corner brackets, landmark glyphs, a row of pose dots and a message. Callers
 * push state through updateGuide, which stores it and invalidates, and onDraw then repaints
 * everything from that single guide field using the shared paints. The oval is recomputed from
 * FaceGuideGeometry on every draw, so it follows the view size. showCapturePulse animates
 * ovalScale, which onDraw applies only to the oval outline and arc.
 */
package com.pelvazo.android.face_api.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import com.pelvazo.android.face_api.camera.FaceGuide
import com.pelvazo.android.face_api.camera.FacePose

class FaceScannerOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Default state that is drawn until updateGuide is first called.
     */
    private var guide =
        FaceGuide(
            false,
            false,
            false,
            0f,
            FacePose.STRAIGHT,
            0f,
            0f
        )

    private val noFaceColor =
        Color.WHITE

    private val faceFoundColor =
        Color.rgb(140, 230, 170)

    private val progressColor =
        Color.rgb(46, 204, 113)

    /**
     * Scale applied to the oval outline and progress arc around the oval's center; it stays at 1
     * except while showCapturePulse runs.
     */
    private var ovalScale =
        1f

    private val ovalPaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            style =
                Paint.Style.STROKE

            strokeWidth =
                6f
        }

    private val bracketPaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            style =
                Paint.Style.STROKE

            strokeWidth =
                7f

            strokeCap =
                Paint.Cap.ROUND
        }

    private val crossPaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            style =
                Paint.Style.STROKE

            strokeWidth =
                3f

            // Dashes 18 px long with 16 px gaps, starting at phase 0.
            pathEffect =
                DashPathEffect(
                    floatArrayOf(18f, 16f),
                    0f
                )
        }

    /**
     * Translucent black, alpha 70 of 255, used for everything outside the oval.
     */
    private val overlayPaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            color =
                Color.argb(70, 0, 0, 0)

            style =
                Paint.Style.FILL
        }

    /**
     * Drawn over the same rect as the outline but more than twice as thick, so the arc covers the
     * outline along the part of the oval that progress has reached.
     */
    private val progressPaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            style =
                Paint.Style.STROKE

            strokeWidth =
                14f

            strokeCap =
                Paint.Cap.ROUND

            color =
                Color.rgb(40, 244, 100)
        }

    private val arrowPaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            style =
                Paint.Style.FILL

            textAlign =
                Paint.Align.CENTER

            textSize =
                86f

            typeface =
                Typeface.DEFAULT_BOLD

            color =
                Color.WHITE
        }

    /**
     * The three pose-dot paints mark poses as done (green), pending (white at alpha 120) or
     * current (solid white).
     */
    private val poseDonePaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            color =
                Color.rgb(0, 180, 0)

            style =
                Paint.Style.FILL
        }

    private val posePendingPaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            color =
                Color.WHITE

            alpha =
                120

            style =
                Paint.Style.FILL
        }

    private val poseCurrentPaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            color =
                Color.WHITE

            style =
                Paint.Style.FILL
        }

    private val messagePaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            color =
                Color.WHITE

            textAlign =
                Paint.Align.CENTER

            textSize =
                42f

            typeface =
                Typeface.DEFAULT_BOLD
        }

    private val landmarkTextPaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            color =
                Color.WHITE

            textAlign =
                Paint.Align.CENTER

            textSize =
                34f

            typeface =
                Typeface.DEFAULT_BOLD
        }

    /**
     * A face counts as found only when it is both centered and correctly sized; this picks the
     * oval color and gates the progress arc.
     */
    private val hasFace: Boolean
        get() = guide.centered && guide.correctSize

    private val isHolding:
        Boolean
        get() = hasFace &&
                guide.progress > 0f

    /**
     * Replaces the whole state at once and schedules a redraw; since it calls invalidate, it must
     * run on the UI thread.
     */
    fun updateGuide(
        guide: FaceGuide
    ) {
        this.guide =
            guide

        invalidate()
    }

    override fun onDraw(
        canvas: Canvas
    ) {
        super.onDraw(canvas)

        // Rebuilt on each draw, so a change in view size needs no extra handling.
        val oval =
            FaceGuideGeometry.ovalRect(
                width = width,
                height = height
            )

        val color =
            when {
                isHolding -> faceFoundColor
                hasFace -> faceFoundColor
                else -> noFaceColor
            }

        ovalPaint.color =
            color

        bracketPaint.color =
            color

        crossPaint.color =
            Color.argb(
                150,
                255,
                255,
                255
            )

        canvas.drawColor(
            Color.TRANSPARENT
        )

        // The dim layer goes first so that every later mark paints on top of it.
        drawDimOutsideOval(
            canvas = canvas,
            oval = oval
        )

        val pivotX =
            oval.centerX()

        val pivotY =
            oval.centerY()

        // Saving before scaling confines the pulse scale to the oval and arc; restoreToCount in
        // finally returns the canvas to this state even if a draw throws, so the hint, brackets,
        // landmarks and text stay unscaled.
        val saveCount =
            canvas.save()

        canvas.scale(
            ovalScale,
            ovalScale,
            pivotX,
            pivotY
        )

        try {
            canvas.drawOval(
                oval,
                ovalPaint
            )

            if (
                hasFace &&
                guide.progress > 0f
            ) {
                // The sweep starts at -90°, the top of the oval, and runs clockwise without
                // joining to the center: progress 0.25 gives a 90° arc ending at the right edge,
                // and 1 gives a full ring.
                canvas.drawArc(
                    oval,
                    -90f,
                    guide.progress * 360f,
                    false,
                    progressPaint
                )
            }
        } finally {
            canvas.restoreToCount(
                saveCount
            )
        }

        drawDirectionHint(
            canvas = canvas,
            oval = oval
        )

        drawCross(
            canvas = canvas,
            oval = oval
        )

        drawCorners(
            canvas = canvas,
            oval = oval,
            color = color
        )

        drawLandmarks(canvas)

        drawPoseProgress(
            canvas = canvas
        )

        drawMessage(
            canvas = canvas,
            oval = oval
        )
    }

    private fun drawDimOutsideOval(
        canvas: Canvas,
        oval: RectF
    ) {
        val path =
            Path()

        // Even-odd fill leaves the oval itself undimmed.
        path.fillType =
            Path.FillType.EVEN_ODD

        path.addRect(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            Path.Direction.CW
        )

        // The oval lies inside the full-view rect, so every point inside it is enclosed by two
        // contours, an even count.
        path.addOval(
            oval,
            Path.Direction.CW
        )

        canvas.drawPath(
            path,
            overlayPaint
        )
    }

    /**
     * Dashed center lines spanning the oval's bounding box, horizontally and vertically.
     */
    private fun drawCross(
        canvas: Canvas,
        oval: RectF
    ) {
        val centerX =
            oval.centerX()

        val centerY =
            oval.centerY()

        canvas.drawLine(
            centerX,
            oval.top,
            centerX,
            oval.bottom,
            crossPaint
        )

        canvas.drawLine(
            oval.left,
            centerY,
            oval.right,
            centerY,
            crossPaint
        )
    }

    /**
     * Each corner gets two 54 px arms meeting 32 px outside the oval's bounding box. With oval
     * left 190 and top 581.5, the top-left corner is at (158, 549.5), with arms reaching x 212 and
     * y 603.5.
     */
    private fun drawCorners(
        canvas: Canvas,
        oval: RectF,
        color: Int
    ) {
        bracketPaint.color =
            color

        val padding =
            32f

        val corner =
            54f

        val left =
            oval.left - padding

        val right =
            oval.right + padding

        val top =
            oval.top - padding

        val bottom =
            oval.bottom + padding

        canvas.drawLine(
            left,
            top,
            left + corner,
            top,
            bracketPaint
        )

        canvas.drawLine(
            left,
            top,
            left,
            top + corner,
            bracketPaint
        )

        canvas.drawLine(
            right,
            top,
            right - corner,
            top,
            bracketPaint
        )

        canvas.drawLine(
            right,
            top,
            right,
            top + corner,
            bracketPaint
        )

        canvas.drawLine(
            left,
            bottom,
            left + corner,
            bottom,
            bracketPaint
        )

        canvas.drawLine(
            left,
            bottom,
            left,
            bottom - corner,
            bracketPaint
        )

        canvas.drawLine(
            right,
            bottom,
            right - corner,
            bottom,
            bracketPaint
        )

        canvas.drawLine(
            right,
            bottom,
            right,
            bottom - corner,
            bracketPaint
        )
    }

    /**
     * The hint is hidden once the position is good and progress has started, so nothing overlays
     * the hold.
     */
    private fun drawDirectionHint(
        canvas: Canvas,
        oval: RectF
    ) {
        if (
            guide.goodPosition &&
            guide.progress > 0f
        ) {
            return
        }

        // Position correction comes before pose. When not centered, the glyph comes from the move
        // offsets, with horizontal checked before vertical, so moveX 5 and moveY -3 give ←. When
        // centered and the pose is correct, there is no glyph; otherwise the glyph shows the
        // required pose, with a dot for LOGIN and STRAIGHT.
        val text =
            when {
                !guide.centered -> {
                    when {
                        guide.moveX > 0f ->
                            "←"

                        guide.moveX < 0f ->
                            "→"

                        guide.moveY > 0f ->
                            "↑"

                        guide.moveY < 0f ->
                            "↓"

                        else ->
                            ""
                    }
                }

                guide.poseCorrect -> {
                    ""
                }

                else -> {
                    when (
                        guide.requiredPose
                    ) {
                        FacePose.LOGIN,
                        FacePose.STRAIGHT ->
                            "•"

                        FacePose.LEFT ->
                            "←"

                        FacePose.RIGHT ->
                            "→"

                        FacePose.UP ->
                            "↑"

                        FacePose.DOWN ->
                            "↓"
                    }
                }
            }

        // Blank means centered with both offsets zero, or a correct pose, and nothing is drawn.
        if (
            text.isBlank()
        ) {
            return
        }

        // Green reaches the screen only when the position is good but progress is still zero,
        // because the early return covers good position with progress.
        arrowPaint.color =
            if (
                guide.goodPosition
            ) {
                progressColor
            } else {
                Color.WHITE
            }

        // The baseline is moved 26 px below center because text draws above its baseline, which
        // brings the 86 px glyph closer to the oval's center.
        canvas.drawText(
            text,
            oval.centerX(),
            oval.centerY() +
                    26f,
            arrowPaint
        )
    }

    private fun drawPoseProgress(
        canvas: Canvas
    ) {
        if (
            !guide.showPoseProgress
        ) {
            return
        }

        val spacing =
            34f

        // Centers the row of dots horizontally: with 5 poses at 34 px spacing, the first dot is at
        // width/2 - 68 and the last at width/2 + 68. With 0 poses the loop draws nothing.
        val startX =
            width / 2f -
                    ((guide.totalPoses - 1) * spacing) / 2f

        val y =
            64f

        for (index in 0 until guide.totalPoses) {
            val x =
                startX + index * spacing

            // Radius and paint both follow the index compared with currentPoseIndex: done dots are
            // 9 px, the current one 14 px and pending ones 8 px. If currentPoseIndex is at or past
            // totalPoses, every dot shows as done.
            val currentRadius =
                when {
                    index < guide.currentPoseIndex ->
                        9f

                    index == guide.currentPoseIndex ->
                        14f

                    else ->
                        8f
                }

            val paint =
                when {
                    index < guide.currentPoseIndex ->
                        poseDonePaint

                    index == guide.currentPoseIndex ->
                        poseCurrentPaint

                    else ->
                        posePendingPaint
                }

            canvas.drawCircle(
                x,
                y,
                currentRadius,
                paint
            )
        }
    }

    private fun drawMessage(
        canvas: Canvas,
        oval: RectF
    ) {
        // With no message nothing is drawn; otherwise the text is centered 72 px below the oval's
        // bottom edge.
        val text =
            guide.message
                ?: return

        canvas.drawText(
            text,
            oval.centerX(),
            oval.bottom + 72f,
            messagePaint
        )
    }

    /**
     * Points are fractions of the view size, scaled by width and height, so (0.5, 0.5) lands at
     * the view center. A null point is skipped but keeps its list index, so indices 0 and 1 still
     * get the eye glyph and index 2 the nose glyph.
     */
    private fun drawLandmarks(canvas: Canvas) {

        listOf<PointF?>(
            guide.leftEye,
            guide.rightEye,
            guide.nose
        )
            .forEachIndexed { index, point ->
                point ?: return@forEachIndexed
                val x =
                    point.x * width
                val y =
                    point.y * height
                val text =
                    when (index) {
                        0 -> "👁"
                        1 -> "👁"
                        else -> "👃🏾"
                    }

                landmarkTextPaint.color =
                    Color.WHITE

                // The 8 px shift lowers the baseline so the glyph sits nearer the point.
                canvas.drawText(
                    text,
                    x,
                    y + 8f,
                    landmarkTextPaint
                )
            }
    }


    /**
     * Animates the scale 1 → 1.06 → 1 over 180 ms, storing each frame's value and invalidating.
     * Every call starts a new animator, so overlapping pulses each write ovalScale, and the last
     * write wins.
     */
    fun showCapturePulse() {
        ValueAnimator.ofFloat(1f, 1.06f, 1f).apply {
            duration = 180
            addUpdateListener {
                ovalScale = it.animatedValue as Float
                invalidate()
            }
        }.start()
    }
}
