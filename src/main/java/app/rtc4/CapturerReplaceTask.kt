/*
 * Swaps the call's video capturer for a new one and starts it. The outcome goes into a shared
 * AtomicBoolean, and a CountDownLatch is released at the end, so a thread waiting on the latch can
 * read the result afterwards. The task stops the current capture, keeps or releases the previous
 * capturer, and makes sure a SurfaceTextureHelper exists. It then initializes and starts the new
 * capturer at the requested size and rate, records those values on the call, and posts a follow-up
 * task to the main handler.
 */
package app.rtc4

import app.internal.MultiHolder
import app.rtc3.WhipHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

class CapturerReplaceTask(
    val call: RtcCallCore,
    val capturer: VideoCapturer,
    val screencast: Boolean,
    val source: VideoSource,
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val success: AtomicBoolean,
    val done: CountDownLatch
) : Runnable {
    override fun run() {
        try {
            call.stopCapture()
            val previous = call.capturer
            // The first camera capturer seen is kept in savedCameraCapturer, and only when none is
            // saved yet. When the current source is SCREEN, the previous capturer is stopped and
            // disposed unless it is the saved camera capturer, so that one is not disposed here.
            if (call.videoSourceType == VideoSource2.CAMERA && call.savedCameraCapturer == null && previous != null) {
                call.savedCameraCapturer = previous
            } else if (call.videoSourceType == VideoSource2.SCREEN && previous != null && previous !== call.savedCameraCapturer) {
                // Each release step has its own try block, so a failing stopCapture still lets
                // dispose run, and neither failure aborts the swap.
                try {
                    previous.stopCapture()
                } catch (ignored: Exception) {
                }
                try {
                    previous.dispose()
                } catch (ignored: Exception) {
                }
            }
            call.capturer = capturer
            // For screencast, frame observers are unbound and the helper is disposed and cleared,
            // so the block below creates a fresh one. Otherwise an existing helper is reused.
            if (screencast) {
                call.unbindFrameObservers()
                try {
                    call.surfaceHelper?.dispose()
                } catch (ignored: Exception) {
                }
                call.surfaceHelper = null
            }
            if (call.surfaceHelper == null) {
                call.surfaceHelper = SurfaceTextureHelper.create(
                    "InteractiveCapture", call.eglBase().eglBaseContext
                )
            }
            // The capturer gets the source's capturer observer and a CallCallback together,
            // wrapped in MultiHolder.
            capturer.initialize(
                call.surfaceHelper, call.appContext, MultiHolder(
                    source.capturerObserver, CallCallback(
                        call, 2
                    )
                )
            )
            call.bindFrameObservers()
            call.captureWidth = width
            call.captureHeight = height
            call.captureFps = frameRate
            // The source is set to screencast mode and adapted to the size and rate before
            // startCapture, so the first frames already meet that format.
            source.setIsScreencast(screencast)
            source.adaptOutputFormat(width, height, frameRate)
            capturer.startCapture(width, height, frameRate)
            call.captureRunning = true
            success.set(true)
            call.mainHandler.post(
                CallMaintenanceTask(call, 8)
            )
        } catch (e: Exception) {
            WhipHelper.logWarn("RtcCallCore", "replaceVideoCapturer failed: " + e.message)
            success.set(false)
        } finally {
            done.countDown()
        }
    }
}
