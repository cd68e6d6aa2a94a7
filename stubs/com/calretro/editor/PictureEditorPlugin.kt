// Stand-in for the image-editor Flutter plugin of another author that opens the picture editor
// (com.calretro.editor.PictureEditActivity); the plugin's Android class is not in the tree and no
// registry serves it.
package com.calretro.editor

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import plugin.ChannelHolder

/**
 * Channel "picture_editor": editImage(path, language) opens the editor on the image file at path
 * and answers with the path the edited image was saved to, or null when the editor is left
 * without saving. The editor calls imageReadyBeforeDismiss on the same channel before it closes.
 */
class PictureEditorPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {
    private lateinit var channel: MethodChannel
    private var binding: ActivityPluginBinding? = null
    private var pending: MethodChannel.Result? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "picture_editor")
        channel.setMethodCallHandler(this)
        ChannelHolder.channel = channel
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        if (ChannelHolder.channel === channel) ChannelHolder.channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "editImage") {
            result.notImplemented()
            return
        }
        val activity = binding?.activity
        if (activity == null) {
            result.error("NO_ACTIVITY", "No activity to open the editor from", null)
            return
        }
        pending = result
        val intent = Intent(activity, PictureEditActivity::class.java)
            .putExtra("image_uri", call.argument<String>("path"))
            .putExtra("edit_language", call.argument<String>("language"))
        activity.startActivityForResult(intent, REQUEST_EDIT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_EDIT) return false
        val path = if (resultCode == Activity.RESULT_OK) data?.getStringExtra("result_image_save_path") else null
        pending?.success(path)
        pending = null
        return true
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addActivityResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onDetachedFromActivity() {
        binding?.removeActivityResultListener(this)
        binding = null
    }

    private companion object {
        const val REQUEST_EDIT = 7301
    }
}
