/*
 * Computes the guide oval centered in a view: its width is a fixed share of the view width, and
 * its height is a fixed multiple of that width.
 */
package com.pelvazo.android.face_api.ui

import android.graphics.RectF

internal object FaceGuideGeometry {

    private const val OVAL_WIDTH_RATIO = 0.620f
    private const val OVAL_HEIGHT_RATIO = 1.35f

    fun ovalRect(
        width: Int,
        height: Int
    ): RectF {
        // For a 1000 by 2000 view, the oval is 620 wide and 837 tall, with left edge 190 and top
        // 581.5.
        val ovalWidth =
            width * OVAL_WIDTH_RATIO

        val ovalHeight =
            ovalWidth * OVAL_HEIGHT_RATIO

        val left =
            (width - ovalWidth) / 2f

        val top =
            (height - ovalHeight) / 2f

        return RectF(
            left,
            top,
            left + ovalWidth,
            top + ovalHeight
        )
    }
}
