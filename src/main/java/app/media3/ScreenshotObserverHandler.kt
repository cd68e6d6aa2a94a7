/*
 * Handles Flutter method-channel calls for screen privacy: setFlagSecure, plus starting and
 * stopping screenshot detection. On Android 14 (UPSIDE_DOWN_CAKE) and later, detection uses the
 * platform screen-capture callback. Earlier versions register a ScreenshotContentObserver on
 * external images, with the resolver, callback and observer kept in a PeerEventHandler. The
 * registrations live in this singleton's fields, so repeated starts do not register twice, and
 * stop finds what start registered on the same API level.
 */
package app.media3

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import app.exec.RequestOptions2
import com.dorbevex.im.im_app.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object ScreenshotObserverHandler {

    /**
     * Created on the first start and kept across stops; only its observer is cleared and
     * recreated.
     */
    var contentHolder: PeerEventHandler? = null

    var screenCaptureCallback: ScreenCaptureListener? = null

    @JvmField
    var eventSink: EventChannel.EventSink? = null

    fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setFlagSecure" -> {
                // A missing or null argument counts as false.
                val enabled = call.argument<Boolean>("enabled") ?: false
                activity.runOnUiThread(
                    androidx.camera.camera2.interop.c_2(
                        enabled,
                        activity,
                    ),
                )
                // Replies at once; the runnable is handed to runOnUiThread and may not have run
                // yet when the reply is sent.
                result.success(null)
            }
            "startScreenshotObserver" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // A non-null field means a callback is already registered, so a repeated start
                    // adds no second one.
                    if (screenCaptureCallback == null) {
                        val executor = RequestOptions2(1)
                        val callback = ScreenCaptureListener(activity)
                        activity.registerScreenCaptureCallback(executor, callback)
                        screenCaptureCallback = callback
                    }
                } else {
                    if (contentHolder == null) {
                        val resolver = activity.contentResolver
                        val ref = LazyProvider(activity = activity, kind = 5)
                        contentHolder = PeerEventHandler(resolver, ref)
                    }
                    contentHolder?.let { holder ->
                        if (holder.observer == null) {
                            // Changes are delivered on the main looper, and descendants of the
                            // images URI are watched too.
                            val mainHandler = Handler(Looper.getMainLooper())
                            val observer = ScreenshotContentObserver(holder, mainHandler)
                            holder.observer = observer
                            holder.resolver.registerContentObserver(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                true,
                                observer,
                            )
                        }
                    }
                }
                result.success(null)
            }
            "stopScreenshotObserver" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    screenCaptureCallback?.let { callback ->
                        activity.unregisterScreenCaptureCallback(callback)
                    }
                    // Cleared even when nothing was registered, so the next start registers
                    // afresh.
                    screenCaptureCallback = null
                } else {
                    contentHolder?.let { holder ->
                        holder.observer?.let { observer ->
                            holder.resolver.unregisterContentObserver(observer)
                        }
                        // The holder is kept and only its observer is dropped, so a later start
                        // builds and registers a new observer.
                        holder.observer = null
                    }
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
