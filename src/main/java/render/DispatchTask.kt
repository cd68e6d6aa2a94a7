/*
 * DispatchTask is a Runnable built from an int kind, a payload and an argument, and run() makes
 * exactly one call chosen by kind. Both objects are cast to the types that kind requires, so a
 * mismatched pairing fails with ClassCastException only when the task runs. Kind 0 invokes the
 * payload and then releases a latch, which lets TextureRenderer.releaseSurface wait on the render
 * thread. The other kinds pass credential results and errors to controller callbacks, deliver
 * camera capture outcomes, run image compression requests, end scheduler jobs, or finish a
 * PictureEditActivity.
 */
package render

import android.app.Activity
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Consumer
import androidx.lifecycle.t0_2
import app.imagecodec.PendingResult.Companion.replyError
import batch.ByteBatchTask
import call.PresentCallScreenRequest
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import camera.CameraController
import codec.FormatCodec
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.umiteam.app.R
import com.calretro.editor.PictureEditActivity
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import controller.ResultController
import forwarding.ForwardingController
import handler.ResultHandler
import debug.DebugConfig
import androidx.exifinterface.media.ExifInterface
import imagecompress.CompressRequest
import registry.FormatRegistry
import tasks.ToastTask
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

// Runs one of several small deferred actions, selected by kind.
@Suppress("UNCHECKED_CAST")
class DispatchTask(private val kind: Int, private val payload: Any?, private val argument: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val f = payload as t0_2
                val latch = argument as CountDownLatch
                // countDown sits in finally so the thread blocked on the latch is released even if
                // invoke throws; releaseSurface waits at most 500 ms either way.
                try {
                    f.invoke()
                } finally {
                    latch.countDown()
                }
            }
            1 -> (payload as ResultCallback<Result>).onResult(argument as Result)
            2 -> (payload as ResourcesCompat.FontCallback).onFontRetrieved(argument as Typeface)
            // Kinds 3 and 13 read the exception from the Ref.ObjectRef holder when the task runs,
            // so they pick up whatever element holds at that moment rather than when the task was
            // built.
            3 -> (payload as ResultController).callback.onError((argument as Ref.ObjectRef<*>).element as GetCredentialException)
            4 -> (payload as ResultController).callback.onError(argument as GetCredentialException)
            5 -> (payload as ResultController).callback.onResult(argument as GetCredentialResponse)
            6 -> {
                val controller = payload as CameraController
                val bitmap = argument as Bitmap?
                val cameraActivity = controller.activity
                // The ToastTask is posted to the UI thread before the bitmap is checked, so it
                // runs whether or not capture succeeded.
                cameraActivity.runOnUiThread(ToastTask(cameraActivity, 2))
                if (bitmap != null) {
                    // A non-null bitmap is returned only when the activity was started as an
                    // image-capture intent; otherwise this branch does nothing more.
                    if (cameraActivity.isImageCaptureIntent()) {
                        cameraActivity.setResult(Activity.RESULT_OK, Intent().apply { putExtra("data", bitmap) })
                        cameraActivity.finish()
                    }
                } else {
                    Toast.makeText(controller.host.context, R.string.photo_capture_failed, Toast.LENGTH_LONG).show()
                }
            }
            7 -> {
                val controller = payload as CameraController
                val uri = argument as Uri
                val cameraActivity = controller.activity
                cameraActivity.runOnUiThread(ToastTask(cameraActivity, 2))
                cameraActivity.deliverResult(uri)
            }
            8 -> {
                val task = payload as CompressRequest
                val context = argument as Context
                // The arguments list must hold nine entries in a fixed order: bytes, width,
                // height, JPEG quality, rotation, read-EXIF flag, format code, disable-rotate flag
                // and WebP quality. A shorter list or a wrong type throws here, before any reply
                // is sent.
                val args = task.call.arguments as List<*>
                val data = args[0] as ByteArray
                var pxWidth = args[1] as Int
                var pxHeight = args[2] as Int
                val jpegQuality = args[3] as Int
                val rotationDegrees = args[4] as Int
                val readExifOrientation = args[5] as Boolean
                val formatCode = args[6] as Int
                val disableRotate = args[7] as Boolean
                val webpQuality = args[8] as Int
                val orientation =
                    if (readExifOrientation) {
                        try {
                            ExifInterface(ByteArrayInputStream(data)).rotationDegrees
                        } catch (_: Exception) {
                            0
                        }
                    } else {
                        0
                    }
                // A quarter-turn EXIF orientation swaps the target box; for example, a 800x600
                // request with EXIF 90 reaches the codec as 600x800.
                if (orientation == 90 || orientation == 270) {
                    val t = pxWidth
                    pxWidth = pxHeight
                    pxHeight = t
                }
                val codec = FormatRegistry.codecs.get(formatCode)
                // An unregistered format code gets an unsupported_format error and no compression
                // is attempted.
                if (codec == null) {
                    task.replyError("unsupported_format", "No handler for format=$formatCode")
                } else {
                    // The rotations are added without normalising; for example, a requested 90
                    // plus EXIF 270 passes 360 to the codec.
                    val rotate = rotationDegrees + orientation
                    val os = ByteArrayOutputStream()
                    try {
                        codec.compress(context, data, os, pxWidth, pxHeight, jpegQuality, rotate, disableRotate, webpQuality)
                        task.replySuccess(os.toByteArray())
                    } catch (e: Exception) {
                        if (DebugConfig.logEnabled) e.printStackTrace()
                        task.replyError("unknown", e.message ?: "compress failed")
                    } finally {
                        os.close()
                    }
                }
            }
            9 -> {
                val forwarding = payload as ForwardingController
                forwarding.callback.onResult(argument as CreateCredentialResponse)
            }
            10 -> (payload as Consumer<Any?>).accept(argument)
            11 -> (payload as PresentCallScreenRequest).submit(argument as ByteBatchTask)
            12 -> (payload as ResultHandler).callback.onError(argument as GetCredentialException)
            13 -> (payload as ResultHandler).callback.onError((argument as Ref.ObjectRef<*>).element as GetCredentialException)
            14 -> (payload as ResultHandler).callback.onResult(argument as GetCredentialResponse)
            15 -> (payload as ResultHandler).callback.onError(argument as GetCredentialException)
            // Passing false to jobFinished tells the job scheduler not to reschedule this job.
            16 -> (payload as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            else -> {
                // Every kind outside 0–16 ends up here, so an unexpected kind is treated as a
                // PictureEditActivity finish and fails on the cast if the payload is anything
                // else.
                val act = payload as PictureEditActivity
                // The save path may be null, in which case the activity still finishes with
                // RESULT_OK.
                act.setResult(Activity.RESULT_OK, Intent().putExtra("result_image_save_path", argument as String?))
                act.finish()
            }
        }
    }
}
