package camera.ui

import android.widget.Toast
import com.example.camera_kit.camera.activities.CameraActivity
import com.umiteam.app.R

/**
 * Answer to a permission request of the camera screen (CameraActivity.requestPermissionThen); kind
 * picks what follows. Kind 2 follows the RECORD_AUDIO request of the video-mode button: granted,
 * the screen switches to video mode (CameraControlListener's mode-1 branch); refused, a toast says
 * why it stays in photo mode.
 */
class CallButtonLabels(val activity: CameraActivity, val kind: Int) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        when (kind) {
            2 -> if (granted) {
                CameraControlListener(activity, 6).onClick(null)
            } else {
                Toast.makeText(activity, R.string.no_audio_permission, Toast.LENGTH_LONG).show()
            }
            else -> throw IllegalArgumentException("CallButtonLabels kind $kind")
        }
    }
}
