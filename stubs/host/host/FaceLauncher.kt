// The start (README): plays the calling app under Robolectric, Android's host here. Run it with
// mvn test -Dtest=FaceLauncher -Dface.screen=enroll|check [-Dface.user=ID] -Dcamera.frames=DIR
package host

import android.content.Intent
import com.pelvazo.android.face_api.CheckActivity
import com.pelvazo.android.face_api.EnrollActivity
import com.pelvazo.android.face_api.model.FaceEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * FaceApp has started from the manifest and loads the model from face_api.base_url; once it is
 * loaded, starts the screen named by face.screen as a calling app would, prints each new status
 * text and, at the end, the result code and extras.
 */
@RunWith(RobolectricTestRunner::class)
class FaceLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        runUntil(60) { FaceEngine.isReady }
        val intent = when (val screen = System.getProperty("face.screen")) {
            "enroll" -> Intent(app, EnrollActivity::class.java).putExtra("user_id", System.getProperty("face.user"))
            "check" -> Intent(app, CheckActivity::class.java)
            else -> error("face.screen is enroll or check, not $screen")
        }
        val outcome = playScreen(intent, System.getProperty("face.seconds", "60").toLong()) { println("status: $it") }
        println("result code: ${outcome.resultCode}")
        outcome.data?.extras?.let { extras -> extras.keySet().sorted().forEach { println("extra $it: ${extras.get(it)}") } }
    }
}
