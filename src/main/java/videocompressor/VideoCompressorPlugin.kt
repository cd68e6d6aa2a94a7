package videocompressor

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

public class VideoCompressorPlugin: FlutterPlugin, MethodChannel.MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  lateinit var channel : MethodChannel

  override fun onAttachedToEngine(
binding: FlutterPlugin.FlutterPluginBinding) {
    // This channel name must match the one used on the Dart side, or calls never arrive.
    channel = MethodChannel(binding.binaryMessenger, "im_video_compressor")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Only these method names are answered. Any other name returns notImplemented to the caller.
    when (call.method) {
      "getPlatformVersion" -> result.success("Android " + android.os.Build.VERSION.RELEASE)
      "compressVideo" -> result.success("error: android not implemented")
      "cancelCompress" -> result.success(true)
      "isCompressing" -> result.success(false)
      "getVideoFirstFrame" -> result.success(null)
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(
binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is cleared. A later attach assigns a fresh channel.
    channel.setMethodCallHandler(null)
  }
}
