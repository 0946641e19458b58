/*
 * Lays FaceScannerOverlay out at 1000 x 2000, gives it a FaceGuide and draws it into a bitmap of
 * the same size, then samples single pixels. It samples one point outside the oval and the two
 * points where the oval's sides cross y = 1050, once with no face and once with a placed face
 * halfway through its hold.
 */
package com.pelvazo.android.face_api

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.pelvazo.android.face_api.camera.FaceGuide
import com.pelvazo.android.face_api.camera.FacePose
import com.pelvazo.android.face_api.ui.FaceScannerOverlay
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FaceScannerOverlayTest {
    private fun draw(guide: FaceGuide): Bitmap {
        val overlay = FaceScannerOverlay(RuntimeEnvironment.getApplication())
        // Without layout the view has zero width and height, and nothing would be drawn where the
        // test samples.
        overlay.layout(0, 0, 1000, 2000)
        overlay.updateGuide(guide)
        return Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888).also { overlay.draw(Canvas(it)) }
    }

    @Test
    fun theOvalTurnsGreenForAPlacedFaceAndTheArcShowsTheHold() {
        // The oval is 620 x 837 at left 190, top 581.5: its sides pass y = 1050 at x = 192 and 808.
        val noFace = draw(FaceGuide(false, false, false, 0f, FacePose.STRAIGHT, 0f, 0f))
        // Outside the oval the overlay leaves a black shade with alpha 70.
        assertEquals(Color.argb(70, 0, 0, 0), noFace.getPixel(40, 40))
        assertEquals(Color.WHITE, noFace.getPixel(192, 1050))

        val holding = draw(FaceGuide(true, true, true, 0.5f, FacePose.STRAIGHT, 0f, 0f))
        // At half the hold the two sides show different greens, a lighter one on the left and a
        // stronger one on the right, so the hold arc covers one side and not the other.
        assertEquals(Color.rgb(140, 230, 170), holding.getPixel(192, 1050))
        assertEquals(Color.rgb(40, 244, 100), holding.getPixel(808, 1050))
    }
}
