/*
 * Exposes QR scanning to Dart through a method channel and an event channel. "start" creates a
 * CameraSession on demand, waits for the CameraX provider, binds preview and analysis use cases to
 * the back camera under the activity's lifecycle, and replies with the preview texture id.
 * Detected codes then flow through the event channel. "stop" only unbinds the camera, while
 * "dispose" and detaching from the engine release the whole session. "analyzeImage" decodes a
 * still image file on the session's worker thread, using a temporary session that is released
 * afterwards if none exists.
 */
package qrscanner

import android.net.Uri
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * 二维码扫描 Flutter 插件。
 *
 * 对应 Dart 通道：
 * - method: im_app/qr_scanner/method
 * - event:  im_app/qr_scanner/event
 */
class QrScannerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {

    lateinit var methodChannel: MethodChannel
    lateinit var eventChannel: EventChannel
    var cameraSession: CameraSession? = null
    /**
     * Keeps the sink from onListen so that a session created later by "start" still gets it.
     */
    private var pendingEventSink: EventChannel.EventSink? = null

    lateinit var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    var activityBinding: ActivityPluginBinding? = null

    // ── ActivityAware ──────────────────────────────────────────────

    override fun onAttachedToActivity(binding: ActivityPluginBinding) { activityBinding = binding }
    /**
     * Between a configuration-change detach and reattach, "start" fails with NO_ACTIVITY.
     */
    override fun onDetachedFromActivityForConfigChanges() { activityBinding = null }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { activityBinding = binding }
    override fun onDetachedFromActivity() { activityBinding = null }

    // ── FlutterPlugin ──────────────────────────────────────────────

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = binding
        methodChannel = MethodChannel(binding.binaryMessenger, "im_app/qr_scanner/method")
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, "im_app/qr_scanner/event")
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        cameraSession?.release()
        cameraSession = null
    }

    // ── EventChannel.StreamHandler ─────────────────────────────────

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Stored both on the plugin and on any live session, so it takes effect whether or not
        // scanning has started.
        pendingEventSink = events
        cameraSession?.eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        pendingEventSink = null
        cameraSession?.eventSink = null
    }

    // ── MethodChannel.MethodCallHandler ────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                val activity = activityBinding?.activity
                if (activity == null) {
                    result.error("NO_ACTIVITY", "Activity 未就绪，无法启动相机", null)
                    return
                }
                val lifecycleOwner = activity as? LifecycleOwner
                if (lifecycleOwner == null) {
                    result.error("NO_LIFECYCLE", "Activity 未实现 LifecycleOwner", null)
                    return
                }
                if (cameraSession == null) {
                    cameraSession = CameraSession(
                        activity.applicationContext,
                        flutterPluginBinding.textureRegistry,
                    )
                    // onListen may have run before this session existed, so the stored sink is
                    // attached here.
                    cameraSession?.eventSink = pendingEventSink
                }
                // Non-null here, because the branch above assigns it when it was empty.
                val session = cameraSession!!

                val resultCallback: (Long) -> Unit = { textureId -> result.success(textureId) }
                val errorCallback: (Exception) -> Unit = { e -> result.error("CAMERA_ERROR", e.message, null) }

                // The provider arrives asynchronously. The listener runs on the main executor,
                // which CameraX requires for bindToLifecycle, and the reply to Dart is sent only
                // from that listener.
                val providerFuture = ProcessCameraProvider.getInstance(session.context)
                providerFuture.addListener(
                    {
                        // 相机提供者就绪后绑定预览与图像分析用例
                        try {
                            val provider = providerFuture.get()
                            session.cameraProvider = provider
                            val processor = CameraFrameProcessor(session)
                            val preview = Preview.Builder().build()
                            preview.setSurfaceProvider(processor)
                            val analysis = ImageAnalysis.Builder()
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build()
                            analysis.setAnalyzer(session.executor, processor)
                            // Any earlier binding, such as one from a repeated "start", is removed
                            // before the new use cases are bound.
                            provider.unbindAll()
                            session.camera = provider.bindToLifecycle(
                                lifecycleOwner,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                analysis,
                            )
                            // Binding succeeded; Dart receives the surface producer's id to
                            // display the preview.
                            resultCallback(session.textureId)
                        } catch (e: Exception) {
                            // Any failure while getting the provider or binding the camera is
                            // reported as CAMERA_ERROR with the exception message.
                            errorCallback(e)
                        }
                    },
                    ContextCompat.getMainExecutor(session.context),
                )
            }

            "stop" -> {
                // The session keeps its scanner, thread and texture, so a later "start" rebinds
                // and returns the same texture id.
                cameraSession?.cameraProvider?.unbindAll()
                cameraSession?.camera = null
                result.success(null)
            }

            "dispose" -> {
                cameraSession?.release()
                // Dropping the reference means the next "start" builds a fresh session with a new
                // texture id.
                cameraSession = null
                result.success(null)
            }

            "toggleTorch" -> {
                // Without a session, this does nothing but still replies with success. The flag
                // flips even when no camera is bound.
                cameraSession?.let { session ->
                    session.torchEnabled = !session.torchEnabled
                    session.camera?.cameraControl?.enableTorch(session.torchEnabled)
                }
                result.success(null)
            }

            "analyzeImage" -> {
                val path = call.argument<String>("path")
                if (path == null) {
                    result.error("INVALID_ARGS", "analyzeImage 需要 path 参数", null)
                    return
                }
                val applicationContext = flutterPluginBinding.applicationContext
                // With a live session its scanner and thread are reused; otherwise a temporary
                // session is built just for this call.
                val existingSession = cameraSession
                val session = existingSession
                    ?: CameraSession(
                        applicationContext,
                        flutterPluginBinding.textureRegistry,
                    )
                // The reply is posted to the main thread, and a temporary session is released
                // before replying.
                val callback: (String?) -> Unit = { code ->
                    session.mainHandler.post {
                        // 临时创建的会话用完即释放
                        if (existingSession == null) {
                            session.release()
                        }
                        result.success(code)
                    }
                }
                // Tasks.await blocks, so decoding runs on the worker thread instead of the main
                // thread.
                session.executor.execute {
                    val code = try {
                        val image = InputImage.fromFilePath(session.context, Uri.fromFile(File(path)))
                        // Result is the first barcode's raw value, or null if none is found.
                        Tasks.await(session.barcodeScanner.process(image)).firstOrNull()?.rawValue
                    } catch (e: Exception) {
                        // Any failure, such as an unreadable file, is returned to Dart as a null
                        // code rather than an error.
                        null
                    }
                    callback(code)
                }
            }

            else -> result.notImplemented()
        }
    }
}
