/*
 * Handles values from one of two sources, chosen by the imageCapture flag given at construction.
 * With flag 0, each value is cast to CameraState. While the camera is opening or open, the camera
 * toggle is shown only when both a front and a back camera exist. An error state shows a long
 * toast for the listed error codes. With any other flag, the value is cast to Uri and passed to
 * DispatchTask with code 7, which runs on the UI thread.
 */
package camera

import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import com.umiteam.app.R
import render.DispatchTask

class CameraStateListener(
     val controller: CameraController,
     val imageCapture: Int
) : (Any?) -> Unit {
    override fun invoke(p: Any?) {
        // If the flag does not match the real type of p, the cast below throws ClassCastException.
        when (imageCapture) {
            0 -> {
                p as CameraState

                val error = p.error

                if (error == null) {
                    when (p.type) {
                        CameraState.Type.OPENING, CameraState.Type.OPEN -> {
                            // The `== true` checks turn a null cameraProvider into false, so a
                            // missing provider hides the toggle. For example, front present and
                            // back absent gives true && false, so the toggle is GONE.
                            controller.activity.toggleCamera.visibility = if (controller.cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) == true
                                && controller.cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) == true) View.VISIBLE else View.GONE
                        }
                        CameraState.Type.PENDING_OPEN -> {

                            // Waiting for Open
                        }
                        CameraState.Type.CLOSING -> {

                            // Closing camera
                        }
                        CameraState.Type.CLOSED -> {

                            // closed
                        }
                    }
                } else {
                    controller.errorNotifier.activity.apply {
                        // Error codes not matched below show no toast.
                        when (p.error?.code) {
                            // Both in-use errors share the same message.
                            CameraState.ERROR_MAX_CAMERAS_IN_USE -> {
                                Toast.makeText(this, R.string.camera_in_use_error, Toast.LENGTH_LONG).show()
                            }
                            CameraState.ERROR_CAMERA_IN_USE -> {
                                Toast.makeText(this, R.string.camera_in_use_error, Toast.LENGTH_LONG).show()
                            }
                            CameraState.ERROR_STREAM_CONFIG -> {
                                Toast.makeText(this, R.string.camera_configure_error, Toast.LENGTH_LONG).show()
                            }
                            CameraState.ERROR_CAMERA_DISABLED -> {
                                Toast.makeText(this, R.string.camera_disabled_by_admin_error, Toast.LENGTH_LONG).show()
                            }
                            CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED -> {
                                //DND
                                Toast.makeText(this, R.string.camera_dnd_error, Toast.LENGTH_LONG).show()
                            }
                            CameraState.ERROR_CAMERA_FATAL_ERROR -> {
                                Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_LONG).show()
                            }
                        }

                    }

                }
            }

            else -> {
                val uris = p as Uri
                // runOnUiThread runs the task at once when already on the UI thread, and otherwise
                // posts it there.
                controller.activity.runOnUiThread(DispatchTask(7, controller, uris))
            }

        }
        return Unit
    }
    }
