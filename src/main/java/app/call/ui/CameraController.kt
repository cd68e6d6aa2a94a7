/*
 * Holds CameraX state for the call screen and binds a preview and an image-analysis use case to
 * the activity lifecycle. Callers set the fields first, including cameraProvider, activity,
 * previewView and the three readiness flags. They then call bindCamera once canBind is true.
 * Binding picks the camera from facing, applies resolutionSelector to both use cases, and records
 * the chosen camera and the preview resolution.
 */
package app.call.ui

import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import app.channel2.CameraFacing
import app.media3.LeaveTask
import app.rtc2.SdpMapper
import com.example.rtc_sdk.presentation.CallScreenActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * CameraX 控制：以 Preview 與 ImageAnalysis 綁定到 [cameraProvider]。
 * [canBind] 成立時由 [bindCamera] 綁定相機。
 */
class CameraController(activity: CallScreenActivity) {
    /** 綁定相機生命週期用的 activity */
    @JvmField var activity: CallScreenActivity? = null
    /** 預覽畫面（提供 surface provider） */
    @JvmField var previewView: PreviewView? = null
    /** 使用的鏡頭方向 */
    @JvmField var facing: CameraFacing = CameraFacing.FRONT
    /** 是否啟用相機 */
    @JvmField var enabled: Boolean = true
    /** 預覽實際使用的解析度 */
    @JvmField var resolution: Size? = null
    /**
     * While this is null, bindCamera returns without binding.
     */
    @JvmField var cameraProvider: ProcessCameraProvider? = null
    /**
     * canBind requires previewReady, enabled and bindReady all to be true.
     */
    @JvmField var previewReady: Boolean = false
    @JvmField var bindReady: Boolean = false
    @JvmField var analysisEnabled: Boolean = false
    /**
     * A single-thread executor hands frames to the analyzer one at a time, in order.
     */
    val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField var listener: SdpMapper? = null
    /** Set on the preview's first STREAMING state (DispatchLambda kind 23); never cleared. */
    @JvmField var streamingReported: Boolean = false

    /** 目前綁定的相機 */
    @JvmField var camera: Camera? = null
    /** Set once bindCamera has bound the use cases; the call screen clears it on a switch and on teardown. */
    @JvmField var bound: Boolean = false
    var resolutionSelector: ResolutionSelector? = null

    fun bindCamera() {
        // If any of the provider, activity or preview view is missing, the call returns silently
        // and camera stays unchanged.
        val cameraProvider = cameraProvider ?: return
        val activity2 = activity ?: return
        val previewView2 = previewView ?: return
        // Unbinding first means each call replaces the earlier use cases instead of adding to
        // them.
        cameraProvider.unbindAll()
        val previewBuilder = Preview.Builder()
        val selector = resolutionSelector
        if (selector != null) {
            previewBuilder.setResolutionSelector(selector)
        }
        val preview = previewBuilder.build()
        val surfaceProvider = previewView2.surfaceProvider
        preview.setSurfaceProvider(surfaceProvider)
        val analysisBuilder = ImageAnalysis.Builder()
            .setBackpressureStrategy(0)
        val selector2 = resolutionSelector
        if (selector2 != null) {
            analysisBuilder.setResolutionSelector(selector2)
        }
        val analysis = analysisBuilder.build()
        val analyzer = LeaveTask(this, 13)
        val analysisExecutor = analysisExecutor
        analysis.setAnalyzer(analysisExecutor, analyzer)
        // Any facing other than FRONT selects the default back camera.
        val front = facing == CameraFacing.FRONT
        val cameraSelector = if (front) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }
        val currentCamera = cameraProvider.bindToLifecycle(activity2, cameraSelector, preview, analysis)
        camera = currentCamera
        bound = true
        // resolution becomes null when the preview reports no resolution info.
        val resolutionInfo = preview.resolutionInfo
        val previewSize = resolutionInfo?.resolution
        resolution = previewSize
    }

    /** 是否可以綁定相機 */
    fun canBind(): Boolean {
        return previewReady && enabled && bindReady
    }
}
