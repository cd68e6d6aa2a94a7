package camera

import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import com.umiteam.app.R
import agora.engine.EngineTask
import camera.quality.ImageSink
import camera.selection.SoundPlayer
import tasks.TaskRunner2
import tasks.ToastTask

/**
 * Callback for photo capture
 */
class PhotoCaptureCallback(
    private val controller: CameraController,
    private val saver: ImageSink,
    private val metadata: ImageCapture.Metadata
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {

        // Show white flash
        controller.activity.shutterAnimation.apply {
            // The flash restarts fully opaque and fades out over 500 ms, even if an earlier fade
            // is still running.
            alpha = 1.0f
            animate()
                .alpha(0f)
                .setDuration(500L)
                .start()
        }

        // Play sound
        val prefs = controller.preferencesHolder.value
        // Sound defaults to on when the preference is unset, and it stays silent during recording.
        // The image is then handed to EngineTask on TaskRunner2.
        if (prefs.getBoolean("sound", true) && !controller.isRecording()) {
            controller.soundHolder.value.play(SoundPlayer.SHUTTER, null)
        }

        // Save image
        TaskRunner2.execute(EngineTask(image, saver, controller, metadata))
    }

    override fun onError(exception: ImageCaptureException) {
        // Photo capture failed

        controller.activity.runOnUiThread(ToastTask(controller.activity, 2))
        // A file write failure gets its own message, and every other capture error shares one.
        // Either one follows the ToastTask shown above.
        controller.errorNotifier.apply {
            when (exception.imageCaptureError) {
                 ImageCapture.ERROR_FILE_IO -> {
                    Toast.makeText(this.activity, R.string.photo_not_saved, Toast.LENGTH_LONG).show()
                }
                else -> {
                    Toast.makeText(this.activity, R.string.photo_capture_failed, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
