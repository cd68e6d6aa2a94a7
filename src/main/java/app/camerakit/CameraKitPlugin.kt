/*
 * Connects a Flutter method channel named "camera_kit" to a native camera screen. Dart calls
 * arrive in onMethodCall; openCameraPage saves the channel's Result, writes the mirror setting to
 * a preference store and starts CameraActivity for a result. onActivityResult later answers that
 * saved Result with the returned media path, or null. The activity attach and detach callbacks
 * keep the binding and the result-listener registration current, so launching the camera and
 * reading the lens position only work while an activity is bound.
 */
package app.camerakit

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import app.util.coroutines.MathUtil
import com.example.camera_kit.camera.activities.CameraActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class CameraKitPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {

    /**
     * lateinit, and set only in onAttachedToEngine, so any use before the engine attaches throws.
     */
    lateinit var channel: MethodChannel
    var activityBinding: ActivityPluginBinding? = null
    /**
     * Set by openCameraPage and cleared once onActivityResult has answered it, so each launch gets
     * one reply.
     */
    var pendingResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "camera_kit")
        channel.setMethodCallHandler(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only the request code used to launch the camera is answered, and only while a reply is
        // waiting. A cancelled or empty result (null data, or no MEDIA_PATH extra) reaches Dart as
        // null.
        if (requestCode == 123 && pendingResult != null) {
            val mediaPath = data?.getStringExtra("MEDIA_PATH")
            if (mediaPath != null) {
                pendingResult?.success(mediaPath)
            } else {
                pendingResult?.success(null)
            }
            // Clearing the reply means a second result with the same code cannot answer the same
            // Result again, which the channel does not allow.
            pendingResult = null
        }
        return true
    }

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        activityBinding = activityPluginBinding
        // Registering here lets the camera activity's result reach this plugin. Every detach
        // removes the listener, so reattaching must register it again.
        activityBinding?.addActivityResultListener(this)
    }


    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        activityBinding?.addActivityResultListener(this)
    }

    /**
     * While detached, openCameraPage replies ACTIVITY_NULL and getCameraPosition answers "back".
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After the engine detaches, Dart calls no longer reach this handler.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }

            "openCameraPage" -> {
                // Extract all parameters from Flutter call
                val enableRecording = call.argument<Boolean?>("enableRecording")
                // Any argument may be absent, and the defaults are applied while the intent is
                // built. For example, a call with only enablePhoto=true launches with recording
                // off, a 15-second maximum, "SD" resolution, mirroring on and the back camera
                // first.
                val maxRecordingSeconds = call.argument<Int?>("maxRecordingSeconds")
                val enablePhoto = call.argument<Boolean?>("enablePhoto")
                val manualCloseOnSuccess = call.argument<Boolean?>("manualCloseOnSuccess")
                val videoResolutionType = call.argument<String?>("videoResolutionType")
                val isMirrorFrontCamera = call.argument<Boolean?>("isMirrorFrontCamera")
                val isStartWithFrontCamera = call.argument<Boolean?>("isStartWithFrontCamera") ?: false

                val activity = activityBinding?.activity
                if (activity != null) {
                    // Saved before the launch so that onActivityResult can reply. The Dart call
                    // stays pending until the camera activity returns.
                    pendingResult = result

                    (MathUtil.getPreferenceStore(activity).preferences as SharedPreferences)
                        .edit()
                        .putBoolean("MIRROR_FRONT_CAMERA", isMirrorFrontCamera ?: true)
                        .apply()

                    // Create intent and pass parameters from Flutter
                    val intent = Intent(activity, CameraActivity::class.java).apply {
                        putExtra("enableRecording", enableRecording ?: false)
                        putExtra("isMirrorFrontCamera", isMirrorFrontCamera ?: true)
                        putExtra("isStartWithFrontCamera", isStartWithFrontCamera)
                        putExtra("maxRecordingSeconds", maxRecordingSeconds ?: 15)
                        putExtra("enablePhoto", enablePhoto ?: false)
                        putExtra("manualCloseOnSuccess", manualCloseOnSuccess ?: true)
                        putExtra("videoResolutionType", videoResolutionType ?: "SD")
                    }

                    intent.putExtras(Bundle())

                    // Use startActivityForResult to get the media path back
                    activity.startActivityForResult(intent, 123)
                    // Passing 0 for both animations turns off the opening transition.
                    activity.overridePendingTransition(0, 0)

                } else {
                    // Replying with an error right away keeps the Dart call from waiting forever.
                    result.error("ACTIVITY_NULL", "Activity is null", null)
                }
            }

            "getCameraPosition" -> {
                // Reads the lens saved under last_used_camera_lens. When nothing is stored, the
                // default 1 gives "back"; only 0 gives "front".
                val activity = activityBinding?.activity
                if (activity != null) {
                    (MathUtil.getPreferenceStore(activity).preferences as SharedPreferences)
                        .getInt("last_used_camera_lens", 1).let { facing ->
                            result.success(
                                // 0 is the front lens
                                if (facing == 0) "front"
                                else "back"
                            )
                        }
                } else {
                    result.success("back") // default back if unknown
                }
            }

            "dismissPage" -> {
                // Closes the camera page started below with request code 123, if one is showing.
                activityBinding?.activity?.finishActivity(123)
                // Always answers null, whether or not a camera page was open or an activity was
                // bound.
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
