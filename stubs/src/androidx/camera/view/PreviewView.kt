// Stand-in for CameraX (androidx.camera, not served; a device).
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

/** Stand-in: a plain view where the camera preview would show. */
class PreviewView(context: Context) : View(context) {
    var scaleType: ScaleType = ScaleType.FILL_CENTER

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    enum class ScaleType { FILL_CENTER }
}
