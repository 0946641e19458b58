// Host side of the start (README): plays the calling app under Robolectric, Android's host here.
package host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeoutException

/** A screen's result as its caller gets it, and every status text that the screen showed. */
class Outcome(val resultCode: Int, val data: Intent?, val statuses: List<String>)

/**
 * Runs the main looper, advancing the clock as it goes, until the condition holds; throws
 * TimeoutException once [seconds] have passed.
 */
fun runUntil(seconds: Long = 30, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw TimeoutException("Timed out after $seconds s")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Starts the screen that [intent] names as a caller would, presses Start where there is one and
 * runs it until it finishes, [stopWhen] holds for the status texts so far, or [seconds] pass.
 * Each new status text goes to [onStatus].
 */
fun playScreen(
    intent: Intent,
    seconds: Long,
    stopWhen: (List<String>) -> Boolean = { false },
    onStatus: (String) -> Unit = {}
): Outcome {
    val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup()
    val activity = controller.get()
    val statuses = mutableListOf<String>()
    val views = (activity.findViewById<View>(android.R.id.content) as ViewGroup).descendants()
    views.firstOrNull { it is TextView && it !is Button }?.let { it as TextView }?.run {
        statuses += text.toString()
        onStatus(text.toString())
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                statuses += s.toString()
                onStatus(s.toString())
            }
        })
    }
    views.firstOrNull { it is Button && it.text == "Start" }?.performClick()
    try {
        runUntil(seconds) { activity.isFinishing || stopWhen(statuses) }
    } catch (timeUp: TimeoutException) {
    }
    controller.pause().stop().destroy()
    return Outcome(shadowOf(activity).resultCode, shadowOf(activity).resultIntent, statuses)
}

private fun View.descendants(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()
