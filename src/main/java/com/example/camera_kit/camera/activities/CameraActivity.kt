/*
 * The camera page of the camera_kit plugin, started by CameraKitPlugin with request code 123.
 * Intent extras: enablePhoto, enableRecording, maxRecordingSeconds, isStartWithFrontCamera,
 * isMirrorFrontCamera, videoResolutionType, manualCloseOnSuccess. It shows a CameraX preview
 * (CameraController) with a shutter, a lens switch, a close button and the photo/video mode
 * buttons (flashOff is shown in photo mode and switches to video, flashOn the reverse), and
 * answers with RESULT_OK and the "MEDIA_PATH" extra once a photo or video is saved.
 */
package com.example.camera_kit.camera.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.ui.FocusCircleView
import camera.CameraController
import camera.TapToFocusListener
import camera.ui.CallButtonLabels
import camera.ui.CameraControlListener
import com.umiteam.app.R

class CameraActivity : ComponentActivity() {

    lateinit var previewView: PreviewView
    lateinit var shutter: ImageView
    /** White overlay that flashes over the preview when a photo is taken. */
    lateinit var shutterAnimation: View
    lateinit var toggleCamera: View
    /** Shown in video mode; a click goes back to photo mode. */
    lateinit var flashOn: View
    /** Shown in photo mode; a click asks for the microphone and goes to video mode. */
    lateinit var flashOff: View
    lateinit var tvZoom: TextView
    lateinit var horizontalScroll: HorizontalScrollView
    lateinit var mFocusCircleView: FocusCircleView

    var cameraController: CameraController? = null

    /** True while a video recording runs. */
    @JvmField
    var recordingActive: Boolean = false

    /** 0 photo, 1 video. */
    private var cameraMode = 0

    /** Answers of permission requests still open, by request id. */
    private val permissionCallbacks = HashMap<Int, (Boolean) -> Unit>()

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        previewView = requireViewById(R.id.preview_view)
        shutter = requireViewById(R.id.shutter)
        shutterAnimation = requireViewById(R.id.shutter_animation)
        toggleCamera = requireViewById(R.id.toggle_camera)
        flashOn = requireViewById(R.id.flash_on)
        flashOff = requireViewById(R.id.flash_off)
        tvZoom = requireViewById(R.id.tv_zoom)
        horizontalScroll = requireViewById(R.id.horizontal_scroll)
        mFocusCircleView = FocusCircleView(this)
        (window.decorView as ViewGroup).addView(
            mFocusCircleView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        val enablePhoto = intent.getBooleanExtra("enablePhoto", true)
        val enableRecording = intent.getBooleanExtra("enableRecording", false)
        // Video only: start in video mode, with no way back to photos.
        cameraMode = if (enableRecording && !enablePhoto) 1 else 0
        flashOn.visibility = if (cameraMode == 1) View.VISIBLE else View.GONE
        flashOff.visibility = if (cameraMode == 0 && enableRecording) View.VISIBLE else View.GONE
        if (!enablePhoto) flashOn.isEnabled = false

        val controller = CameraController(this, previewView)
        cameraController = controller
        shutter.setOnClickListener(CameraControlListener(this, 2))
        toggleCamera.setOnClickListener(CameraControlListener(this, 0))
        requireViewById<View>(R.id.close).setOnClickListener(CameraControlListener(this, 1))
        flashOn.setOnClickListener(CameraControlListener(this, 5))
        flashOff.setOnClickListener(CameraControlListener(this, 3))

        val tapDetector = GestureDetector(this, TapToFocusListener(controller))
        val zoomDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val camera = cameraController?.camera ?: return false
                val zoom = camera.cameraInfo.zoomState.value ?: return false
                val ratio = (zoom.zoomRatio * detector.scaleFactor).coerceIn(zoom.minZoomRatio, zoom.maxZoomRatio)
                camera.cameraControl.setZoomRatio(ratio)
                return true
            }
        })
        previewView.setOnTouchListener { _, event: MotionEvent ->
            zoomDetector.onTouchEvent(event)
            if (!zoomDetector.isInProgress) tapDetector.onTouchEvent(event)
            true
        }

        requestPermissionThen(PERMISSION_CAMERA) { granted ->
            if (granted) {
                cameraController?.startCamera(false)
            } else {
                Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /** Switches between photo (0) and video (1) mode and rebinds the camera for it. */
    fun updateCameraMode(mode: Int) {
        if (mode == cameraMode) return
        cameraMode = mode
        cameraController?.startCamera(true)
    }

    fun isVideoMode(): Boolean = cameraMode == 1

    /** Takes a photo in photo mode; in video mode starts or stops a recording. */
    fun onShutterClicked() {
        val controller = cameraController ?: return
        if (isVideoMode()) controller.toggleRecording() else controller.takePicture()
    }

    /**
     * Runs [callback] with true at once when the permission of [permissionId] ([PERMISSION_CAMERA],
     * [PERMISSION_RECORD_AUDIO]) is held, else asks for it and runs [callback] with the answer.
     */
    fun requestPermissionThen(permissionId: Int, callback: (Boolean) -> Unit) {
        val permission = permissionName(permissionId)
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
            return
        }
        permissionCallbacks[permissionId] = callback
        ActivityCompat.requestPermissions(this, arrayOf(permission), permissionId)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val callback = permissionCallbacks.remove(requestCode) ?: return
        callback(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    /** True when started by an ACTION_IMAGE_CAPTURE (or its secure variant) intent. */
    fun isImageCaptureIntent(): Boolean =
        intent?.action == MediaStore.ACTION_IMAGE_CAPTURE || intent?.action == MediaStore.ACTION_IMAGE_CAPTURE_SECURE

    /**
     * Answers the caller with the saved photo or video and closes the page: an image-capture
     * intent gets the Uri as the result's data, the plugin gets the file path as "MEDIA_PATH".
     */
    fun deliverResult(uri: Uri) {
        val result = Intent()
        if (isImageCaptureIntent()) {
            result.data = uri
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            result.putExtra("MEDIA_PATH", if (uri.scheme == "file") uri.path else uri.toString())
        }
        setResult(RESULT_OK, result)
        finish()
    }

    override fun onDestroy() {
        cameraController?.release()
        cameraController = null
        super.onDestroy()
    }

    companion object {
        const val PERMISSION_CAMERA = 3
        /** Asked for by the video-mode button (CameraControlListener action 3). */
        const val PERMISSION_RECORD_AUDIO = 4

        private fun permissionName(permissionId: Int): String = when (permissionId) {
            PERMISSION_CAMERA -> Manifest.permission.CAMERA
            PERMISSION_RECORD_AUDIO -> Manifest.permission.RECORD_AUDIO
            else -> throw IllegalArgumentException("Unknown permission id $permissionId")
        }
    }
}
