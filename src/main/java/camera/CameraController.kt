/*
 * CameraX side of the camera_kit camera screen (CameraActivity). It binds a preview and, by the
 * screen's mode, a photo (ImageCapture) or a video (VideoCapture with a Recorder) use case to the
 * activity's lifecycle, takes photos through PhotoCaptureCallback and records videos into the
 * app's cache. A saved photo or video is handed back with CameraActivity.deliverResult.
 */
package camera

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.prefs.PreferenceStore
import app.util.coroutines.MathUtil
import camera.mapping.toQuality
import camera.quality.CountdownConfig
import camera.quality.DefaultQuality
import camera.quality.ImageSink
import camera.quality.OutputStreamMediaOutput
import camera.selection.CameraSelectionManager
import camera.selection.SoundPlayer
import camera.ui.ZoomObserver
import com.example.camera_kit.camera.activities.CameraActivity
import com.umiteam.app.R
import tasks.ToastTask
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

class CameraController(
    @JvmField val activity: CameraActivity,
    @JvmField val previewView: androidx.camera.view.PreviewView,
) {
    /** Shows camera and capture errors as toasts in [activity]. */
    class ErrorNotifier(@JvmField val activity: CameraActivity)

    /** Where captured media end up: the [context] whose resolver and files they use. */
    class MediaHost(@JvmField val context: Context)

    /** The camera settings; [secondary] holds their SharedPreferences. */
    class Settings(@JvmField val context: Context, @JvmField val secondary: Any?)

    @JvmField
    val errorNotifier = ErrorNotifier(activity)

    @JvmField
    val host = MediaHost(activity)

    @JvmField
    val contentResolver: ContentResolver = activity.contentResolver

    @JvmField
    val displayManager: DisplayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    /** The settings store ("last_used_camera_lens", "MIRROR_FRONT_CAMERA", "photo_quality", ...). */
    @JvmField
    val preferences: PreferenceStore = MathUtil.getPreferenceStore(activity)

    @JvmField
    val handler = Settings(activity, preferences.preferences)

    @JvmField
    val preferencesHolder: Lazy<SharedPreferences> = lazy { preferences.preferences }

    /** The shutter sound, loaded on first use. */
    @JvmField
    val soundHolder: Lazy<SoundPlayer> = lazy { SoundPlayer() }

    private val mainExecutor: Executor = ContextCompat.getMainExecutor(activity)
    private val selectionManager = CameraSelectionManager(activity)

    @JvmField
    var cameraProvider: ProcessCameraProvider? = null

    /** The bound camera, null until [startCamera] has bound one. */
    @JvmField
    var camera: Camera? = null

    /** The lens to use; [startCamera] binds it. */
    @JvmField
    var cameraSelector: CameraSelector =
        if (activity.intent.getBooleanExtra("isStartWithFrontCamera", false)) CameraSelector.DEFAULT_FRONT_CAMERA
        else CameraSelector.DEFAULT_BACK_CAMERA

    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    private var recordingFile: File? = null
    private val stopRecordingTask = Runnable { stopRecording() }

    /** ImageCapture.FLASH_MODE_*; a new value applies at once to the bound photo use case. */
    var flashMode: Int = ImageCapture.FLASH_MODE_OFF
        set(value) {
            field = value
            imageCapture?.flashMode = value
        }

    fun isBackCamera(): Boolean = cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA

    fun isRecording(): Boolean = recording != null

    /**
     * Binds the preview and the use case of the screen's mode (video when the activity is in video
     * mode, else photo) for [cameraSelector]. With [restart] the use cases bound so far are
     * replaced even while the provider is still loading. The provider is fetched on first use.
     */
    fun startCamera(restart: Boolean) {
        val provider = cameraProvider
        if (provider == null) {
            val future = ProcessCameraProvider.getInstance(activity)
            future.addListener({
                cameraProvider = try {
                    future.get()
                } catch (e: ExecutionException) {
                    // CameraX could not start on this device's cameras.
                    Toast.makeText(activity, R.string.camera_unavailable, Toast.LENGTH_LONG).show()
                    return@addListener
                }
                if (!activity.isDestroyed) bindUseCases(cameraProvider!!)
            }, mainExecutor)
            return
        }
        if (restart || camera == null) bindUseCases(provider)
    }

    private fun bindUseCases(provider: ProcessCameraProvider) {
        if (!provider.hasCamera(cameraSelector)) {
            // Only one facing exists: use the other one.
            cameraSelector = if (isBackCamera()) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            if (!provider.hasCamera(cameraSelector)) {
                Toast.makeText(activity, R.string.camera_unavailable, Toast.LENGTH_LONG).show()
                return
            }
        }
        val videoMode = activity.isVideoMode()
        if (videoMode) selectionManager.bindCameras(provider)
        camera?.cameraInfo?.let { info ->
            info.cameraState.removeObservers(activity)
            info.zoomState.removeObservers(activity)
        }
        provider.unbindAll()

        val rotation = previewView.display?.rotation ?: android.view.Surface.ROTATION_0
        val preview = Preview.Builder().setTargetRotation(rotation).build()
        preview.surfaceProvider = previewView.surfaceProvider
        val useCase: UseCase
        if (videoMode) {
            val quality = toQuality(videoQuality())
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(quality, FallbackStrategy.lowerQualityOrHigherThan(quality)))
                .build()
            val capture = VideoCapture.Builder(recorder)
                .setMirrorMode(if (isMirrorFrontCamera()) MirrorMode.MIRROR_MODE_ON_FRONT_ONLY else MirrorMode.MIRROR_MODE_OFF)
                .setTargetRotation(rotation)
                .build()
            videoCapture = capture
            imageCapture = null
            useCase = capture
        } else {
            val capture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setFlashMode(flashMode)
                .setTargetRotation(rotation)
                .build()
            imageCapture = capture
            videoCapture = null
            useCase = capture
        }
        try {
            val bound = provider.bindToLifecycle(activity, cameraSelector, preview, useCase)
            camera = bound
            val stateListener = CameraStateListener(this, 0)
            bound.cameraInfo.cameraState.observe(activity, Observer<CameraState> { stateListener(it) })
            bound.cameraInfo.zoomState.observe(activity, ZoomObserver(activity))
        } catch (e: IllegalArgumentException) {
            camera = null
            Toast.makeText(activity, R.string.camera_configure_error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The quality asked for by the "videoResolutionType" extra when the lens supports it, else the
     * quality stored for this facing (CameraSelectionManager.selectQuality).
     */
    private fun videoQuality(): CountdownConfig {
        val requested = activity.intent.getStringExtra("videoResolutionType")
            ?.let { name -> CountdownConfig.values().firstOrNull { it.name.equals(name, true) } }
        val supported = selectionManager.selectorVideoQualities
            .filter { it.camSelector == cameraSelector }
            .flatMap { it.qualities }
        return if (requested != null && (supported.isEmpty() || requested in supported)) requested
        else selectionManager.selectQuality(cameraSelector)
    }

    /** Mirroring of the front camera, stored by the plugin as "MIRROR_FRONT_CAMERA" (default on). */
    private fun isMirrorFrontCamera(): Boolean = preferencesHolder.value.getBoolean("MIRROR_FRONT_CAMERA", true)

    /**
     * Takes a photo. It goes where the launching intent says: the EXTRA_OUTPUT Uri of an
     * image-capture intent, a small bitmap for an image-capture intent without one, else a JPEG
     * file in the app's cache. The shutter stays disabled until the photo is saved or failed.
     */
    fun takePicture() {
        val capture = imageCapture ?: return
        activity.shutter.isEnabled = false
        val metadata = ImageCapture.Metadata().apply {
            isReversedHorizontal = !isBackCamera() && isMirrorFrontCamera()
        }
        val sink: ImageSink = try {
            imageSink()
        } catch (e: Exception) {
            handleImageCaptureError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.message ?: "No output", e))
            return
        }
        capture.takePicture(mainExecutor, PhotoCaptureCallback(this, sink, metadata))
    }

    private fun imageSink(): ImageSink {
        if (activity.isImageCaptureIntent()) {
            val output = activity.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
                ?: return DefaultQuality.INSTANCE
            val stream = contentResolver.openOutputStream(output)
                ?: throw IllegalStateException("Cannot open $output")
            return OutputStreamMediaOutput(stream, output)
        }
        val file = File(outputDir(), newFileName("IMG_", "jpg"))
        return OutputStreamMediaOutput(FileOutputStream(file), Uri.fromFile(file))
    }

    /**
     * Starts a recording or, during one, stops it. A recording stops by itself after the
     * "maxRecordingSeconds" extra (15 s when absent); its file is then delivered. Sound is
     * recorded only with the RECORD_AUDIO permission.
     */
    fun toggleRecording() {
        if (recording != null) {
            stopRecording()
            return
        }
        val capture = videoCapture ?: return
        val file = File(outputDir(), newFileName("VID_", "mp4"))
        recordingFile = file
        var pending = capture.output.prepareRecording(activity, FileOutputOptions.Builder(file).build())
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            pending = pending.withAudioEnabled()
        }
        activity.recordingActive = true
        recording = pending.start(mainExecutor) { event -> onRecordEvent(event) }
        val maxSeconds = activity.intent.getIntExtra("maxRecordingSeconds", 15)
        if (maxSeconds > 0) previewView.postDelayed(stopRecordingTask, maxSeconds * 1000L)
    }

    private fun stopRecording() {
        previewView.removeCallbacks(stopRecordingTask)
        recording?.stop()
        recording = null
    }

    private fun onRecordEvent(event: VideoRecordEvent) {
        if (event !is VideoRecordEvent.Finalize) return
        previewView.removeCallbacks(stopRecordingTask)
        recording = null
        activity.recordingActive = false
        val file = recordingFile
        recordingFile = null
        // A recording stopped for its duration or size limit is still a valid file.
        val usable = !event.hasError() ||
            event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED ||
            event.error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED
        if (usable && file != null && file.length() > 0) {
            activity.deliverResult(Uri.fromFile(file))
        } else {
            file?.delete()
            Toast.makeText(activity, R.string.video_recording_failed, Toast.LENGTH_LONG).show()
        }
    }

    /** Reports a failed photo: the shutter is enabled again and a toast says what went wrong. */
    fun handleImageCaptureError(exception: ImageCaptureException) {
        activity.runOnUiThread(ToastTask(activity, 2))
        val message = if (exception.imageCaptureError == ImageCapture.ERROR_FILE_IO) R.string.photo_not_saved
        else R.string.photo_capture_failed
        activity.runOnUiThread { Toast.makeText(errorNotifier.activity, message, Toast.LENGTH_LONG).show() }
    }

    /** Stops a running recording and frees the camera and the shutter sound. */
    fun release() {
        stopRecording()
        cameraProvider?.unbindAll()
        camera = null
        if (soundHolder.isInitialized()) soundHolder.value.release()
    }

    private fun outputDir(): File = File(activity.cacheDir, "camera_kit").apply { mkdirs() }

    private fun newFileName(prefix: String, extension: String): String =
        prefix + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + "." + extension
}
