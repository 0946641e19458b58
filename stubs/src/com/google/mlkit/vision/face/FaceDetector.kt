// Stand-in for ML Kit face detection (com.google.mlkit.vision, not served; no served package finds
// faces with landmarks and head angles).
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import androidx.camera.lifecycle.FrameImage
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import org.json.JSONArray
import java.io.File

/**
 * Stand-in detector: reports the faces that the file beside the frame lists. For x.png that is
 * x.json, [{"box":[left,top,right,bottom],"yaw":Y,"pitch":P,"roll":R,"leftEye":[x,y],
 * "rightEye":[x,y],"noseBase":[x,y]}] in pixels of the upright frame, each eye the person's own (the
 * left eye on the image's right); no file, or [], means no face.
 */
class FaceDetector internal constructor() : AutoCloseable {

    fun process(image: InputImage): Task<List<Face>> {
        val frame = image.mediaImage as? FrameImage ?: return Tasks.forResult(emptyList())
        val description = File(frame.source.path.removeSuffix(".png") + ".json")
        if (!description.exists()) return Tasks.forResult(emptyList())
        val listed = JSONArray(description.readText())
        return Tasks.forResult(List(listed.length()) { i ->
            val face = listed.getJSONObject(i)
            val box = face.getJSONArray("box")
            fun point(name: String) = face.getJSONArray(name).let { PointF(it.getDouble(0).toFloat(), it.getDouble(1).toFloat()) }
            Face(
                Rect(box.getInt(0), box.getInt(1), box.getInt(2), box.getInt(3)),
                headEulerAngleX = face.getDouble("pitch").toFloat(),
                headEulerAngleY = face.getDouble("yaw").toFloat(),
                headEulerAngleZ = face.getDouble("roll").toFloat(),
                landmarks = listOf(
                    FaceLandmark(FaceLandmark.LEFT_EYE, point("leftEye")),
                    FaceLandmark(FaceLandmark.RIGHT_EYE, point("rightEye")),
                    FaceLandmark(FaceLandmark.NOSE_BASE, point("noseBase"))
                )
            )
        })
    }

    override fun close() = Unit
}
