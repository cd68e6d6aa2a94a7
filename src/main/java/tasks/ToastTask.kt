package tasks

import com.example.camera_kit.camera.activities.CameraActivity

/**
 * A UI-thread step of the camera screen; kind picks it. Kind 2 ends a photo capture: the shutter,
 * disabled while the picture is taken and saved, takes clicks again. It runs whether the capture
 * succeeded or failed.
 */
class ToastTask(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> (target as CameraActivity).shutter.isEnabled = true
            else -> throw IllegalArgumentException("ToastTask kind $kind")
        }
    }
}
