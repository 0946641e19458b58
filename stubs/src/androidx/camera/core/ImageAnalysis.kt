// Stand-in for CameraX (androidx.camera, not served; a device).
package androidx.camera.core

import android.util.Size
import java.util.concurrent.Executor

/** Stand-in: hands each camera frame to the analyzer on the analyzer's executor. */
class ImageAnalysis private constructor() : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Called by the stand-in camera; a frame that no analyzer takes is closed at once. */
    internal fun deliver(frame: ImageProxy) {
        val analyzer = analyzer ?: return frame.close()
        executor!!.execute { analyzer.analyze(frame) }
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setTargetResolution(resolution: Size) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
