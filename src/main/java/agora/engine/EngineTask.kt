/*
 * Packs one of two deferred jobs into a single callable. The first constructor sets mode 0 for
 * joining an Agora channel, and the second sets mode 1 for handling a captured CameraX image. The
 * four fields are untyped slots whose meaning depends on mode, and invoke casts them back, so each
 * slot must hold what its constructor put there. Mode 0 joins, retries once, and reports a failed
 * join through the controller's main-thread queue; mode 1 either turns the image into a bitmap for
 * the UI thread or hands it to PhotoCaptureTask on TaskRunner2.
 */
package agora.engine

import android.content.SharedPreferences
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.lifecycle.t0_2
import app.channel2.JoinChannelRejectedEvent
import app.channel2.JoinChannelRequest
import app.core2.MultiFieldRecord
import camera.CameraController
import camera.CameraStateListener
import camera.quality.DefaultQuality
import camera.quality.ImageSink
import camera.selection.BitmapConverter
import camera.selection.ImageBytes
import camera.selection.PhotoCaptureTask
import com.pedro.library.base.h_2
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.RtcEngine
import render.DispatchTask
import tasks.TaskRunner2

class EngineTask : () -> Any? {

    /**
     * Set to 0 for the channel join and 1 for image capture; invoke treats any value other than 0
     * as the capture case.
     */
    private val mode: Int
    private val source: Any?
    private val target: Any?
    private val options: Any?
    private val extra: Any?

    constructor(
        request: JoinChannelRequest,
        rtcEngine: RtcEngine,
        mediaOptions: ChannelMediaOptions,
        controller: AgoraController,
    ) {
        mode = 0


        source = request
        target = rtcEngine
        options = mediaOptions
        extra = controller
    }

    constructor(
        image: ImageProxy,
        sink: ImageSink,
        camera: CameraController,
        metadata: ImageCapture.Metadata,
    ) {
        mode = 1

        source = image
        target = sink
        options = camera
        extra = metadata
    }

    override fun invoke(): Any? = when (mode) {
        0 -> {
            val request = source as JoinChannelRequest
            val rtcEngine = target as RtcEngine
            val mediaOptions = options as ChannelMediaOptions
            val controller = extra as AgoraController
            // A null channel becomes an empty string and a null uid becomes 0, which in Agora lets
            // the engine assign a uid; toInt keeps the low 32 bits, so 4294967295 becomes -1.
            val joinChannel = request.channel.orEmpty()
            val uid = (request.uid ?: 0L).toInt()

            var result = rtcEngine.joinChannel(request.token, joinChannel, uid, mediaOptions)
            var retried = false

            // On -17, leave the current channel and join once more.
            if (result == -17) {
                rtcEngine.leaveChannel()
                retried = true
                result = rtcEngine.joinChannel(request.token, joinChannel, uid, mediaOptions)
            }

            // Any negative result left after the possible retry is reported, with retried telling
            // whether the second attempt was made; a successful join posts nothing here.
            if (result < 0) {
                val event = JoinChannelRejectedEvent(
                    result.toLong(),
                    joinChannel,
                    retried,
                )
                controller.runOnMainThread(h_2(5, controller, event))
            }

            Unit
        }

        else -> {
            val image = source as ImageProxy
            val sink = target as ImageSink
            val camera = options as CameraController

            val activity = camera.activity
            val metadata = extra as ImageCapture.Metadata

            // use closes the ImageProxy when this block returns, including when a step throws.
            image.use {
                // DefaultQuality sinks get a bitmap posted to the activity's UI thread; every
                // other sink goes through PhotoCaptureTask.
                if (sink is DefaultQuality) {
                    val readBytes = ImageBytes.read(image)
                    val bitmap = BitmapConverter.convert(readBytes)
                    activity.runOnUiThread(DispatchTask(6, camera, bitmap))

                } else {
                    val contentResolver = camera.contentResolver
                    val handler = camera.handler
                    // Both settings are read from handler.secondary cast to SharedPreferences,
                    // falling back to 70 for photo_quality and true for save_photo_metadata when a
                    // key is missing.
                    val cameraProvider = (handler.secondary as SharedPreferences)
                        .getInt("photo_quality", 70)
                    val squareFrame =
                        (handler.secondary as SharedPreferences).getBoolean(
                            "save_photo_metadata",
                            true,
                        )

                    val isCapturing = CameraStateListener(camera, 1)

                    val handleImageCaptureParams = MultiFieldRecord(
                        1,
                        camera,
                        CameraController::class.java,
                        "handleImageCaptureError",
                        "handleImageCaptureError(Landroidx/camera/core/ImageCaptureException;)V",
                        0,
                        13,
                    )

                    val captureTask = PhotoCaptureTask(
                        image,
                        sink,
                        metadata,
                        cameraProvider,
                        squareFrame,
                        isCapturing,
                        handleImageCaptureParams,
                        activity,
                    )

                    TaskRunner2.execute(t0_2(captureTask, 29))
                }
            }

            Unit
        }
    }
}
