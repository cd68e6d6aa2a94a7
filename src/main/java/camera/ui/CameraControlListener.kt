/*
 * Handles clicks on camera-screen controls, with the integer fixed at construction choosing the
 * effect: swap flash icons and switch camera mode, switch lenses, fire the shutter, request a
 * permission, or finish the activity. Every branch reads or changes state on the activity: its
 * icon views, camera controller and recording flag.
 */
package camera.ui

import android.content.SharedPreferences
import android.view.View
import androidx.camera.core.CameraSelector
import com.example.camera_kit.camera.activities.CameraActivity

class CameraControlListener(val activity: CameraActivity, val action: Int) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            // Shows the off icon and selects mode 0; the fallback branch at the end does the
            // reverse with mode 1.
            5 -> {
                activity.flashOn.visibility = View.GONE
                activity.flashOff.visibility = View.VISIBLE
                activity.updateCameraMode(0)
            }

            4 -> {
                activity.cameraController?.let { it.flashMode = it.flashMode }
            }

            0 -> {
                // The !! throws NullPointerException if the activity has no controller, unlike the
                // safe call used for action 4.
                activity.cameraController!!.apply {
                    // Flips the lens: from back to front, and from anything else to back.
                    val selector = if (isBackCamera()) {
                        CameraSelector.DEFAULT_FRONT_CAMERA
                    } else {
                        CameraSelector.DEFAULT_BACK_CAMERA
                    }
                    cameraSelector = selector
                    // Remember the chosen lens: 0 for the front camera, 1 otherwise.
                    val lens = if (selector != CameraSelector.DEFAULT_FRONT_CAMERA) 1 else 0
                    (preferences.preferences as SharedPreferences).edit()
                        .putInt("last_used_camera_lens", lens).apply()
                    startCamera(true)
                    // Checked after the restart: on the back camera both flash icons are hidden;
                    // otherwise one icon is shown, chosen by whether recording is active.
                    if (activity.cameraController?.isBackCamera() == true) {
                        activity.flashOff.visibility = View.GONE
                        activity.flashOn.visibility = View.GONE
                    } else {
                        if (activity.recordingActive) {
                            activity.flashOff.visibility = View.GONE
                            activity.flashOn.visibility = View.VISIBLE
                        } else {
                            activity.flashOff.visibility = View.VISIBLE
                            activity.flashOn.visibility = View.GONE
                        }
                    }
                }
            }

            2 -> {
                activity.apply { onShutterClicked() }
            }

            3 -> {
                activity.apply {
                    requestPermissionThen(4, CallButtonLabels(this, 2))
                }
            }

            1 -> {
                activity.apply {
                    finish()
                }
            }

            else -> {
                activity.flashOn.visibility = View.VISIBLE
                activity.flashOff.visibility = View.GONE
                activity.updateCameraMode(1)
            }
        }
    }
}
