/*
 * Holds the state of one scanning session: the camera binding, the preview texture, the ML Kit
 * scanner, the worker thread and the Flutter event sink. The plugin creates it, fills in the
 * provider, camera and sink, and reads the texture id for Dart. The frame processor uses its
 * scanner, executor, handler and surface producer. Once release() has run, the session cannot be
 * used again.
 */
package qrscanner

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 单次二维码扫描会话：封装相机、预览纹理、识别器与 Flutter 回调。
 */
class CameraSession(
    val context: Context,
    textureRegistry: TextureRegistry,
) {
    /**
     * Set by the plugin once the provider is ready; used to unbind the camera on stop and release.
     */
    var cameraProvider: ProcessCameraProvider? = null
    var camera: Camera? = null
    var eventSink: EventChannel.EventSink? = null
    /**
     * Torch state is tracked here rather than read from the camera; each toggleTorch call flips
     * it.
     */
    var torchEnabled: Boolean = false

    val barcodeScanner: BarcodeScanner = BarcodeScanning.getClient()
    /**
     * A single thread runs frame analysis, the surface-provided callback and still-image decoding,
     * one task at a time.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())
    val surfaceProducer: TextureRegistry.SurfaceProducer = textureRegistry.createSurfaceProducer()

    /**
     * Texture id returned to Dart for the preview; it stays fixed for the life of the session.
     */
    val textureId: Long = surfaceProducer.id()

    /**
     * Use cases are unbound first, then the scanner, worker thread and texture are freed.
     */
    fun release() {
        cameraProvider?.unbindAll()
        camera = null
        barcodeScanner.close()
        executor.shutdown()
        surfaceProducer.release()
    }

    /** 读取后置摄像头 sensorOrientation/90%4，失败时回退 1。 */
    fun getFrontCameraRotation(): Int {
        // Returns the back-facing lens's sensor orientation in quarter turns, e.g. 270 degrees
        // gives 270/90=3, 3%4=3, and a missing value defaults to 90, which gives 1.
        return try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIds = cameraManager.cameraIdList
            for (cameraId in cameraIds) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing == CameraMetadata.LENS_FACING_BACK) {
                    val sensorOrientation = characteristics.get(
                        CameraCharacteristics.SENSOR_ORIENTATION
                    ) ?: 90
                    return (sensorOrientation / 90) % 4
                }
            }
            // No back-facing camera found, or any exception, also yields 1.
            1
        } catch (_: Exception) {
            1
        }
    }
}
