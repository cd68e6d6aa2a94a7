package io.sentry.cache

import android.app.Activity
import android.content.Intent
import android.view.ViewTreeObserver
import com.dorbevex.im.im_app.MainActivity
import io.flutter.plugin.common.MethodChannel

/**
 * One posted task whose body is picked by kind; first and second are that kind's values.
 */
class f_2(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // A batch of thumbnails (or image conversions) is answered with all its results.
            18, 22 -> (first as MethodChannel.Result).success(second)
            // The speech recorder could not start: the failure goes back to the caller.
            20 -> {
                val failure = second as Throwable
                (first as MethodChannel.Result).error("START_FAILED", failure.message, null)
            }
            // The splash has drawn its first frame: its draw listener goes, and the launch intent
            // is handed on to MainActivity, which replaces the splash.
            21 -> {
                val splash = first as Activity
                splash.window.decorView.viewTreeObserver.removeOnDrawListener(second as ViewTreeObserver.OnDrawListener)
                val intent = Intent(splash.intent).setClass(splash, MainActivity::class.java)
                splash.startActivity(intent)
                splash.finish()
            }
            // A new external video listener of an app.rtc3.RtcSession gets the current video
            // source state once, on the main thread.
            27 -> {
                val session = first as app.rtc3.RtcSession
                (second as app.rtc3.ExternalVideoListener).onStateChanged(session.engine.videoSourceController.buildStatus())
            }
            // A texture converter's stream has ended: its GL objects are freed on the GL thread.
            28 -> (first as app.rtc3.TextureFrameConverter).release()
            else -> throw IllegalStateException("f_2 kind $kind")
        }
    }
}
