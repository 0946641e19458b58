package com.pelvazo.android.face_api

import android.os.Looper
import faceserver.FaceApiServer
import org.robolectric.Shadows.shadowOf

/** The face API server stand-in that a test class shares; the app reaches it through face_api.base_url. */
fun startServer(): FaceApiServer =
    FaceApiServer().also { System.setProperty("face_api.base_url", it.baseUrl) }

/** Runs the main looper, as the app's main thread would, until the condition holds. */
fun runUntil(seconds: Long = 30, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
