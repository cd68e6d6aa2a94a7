// Stand-in for image_picker_android's ImagePickerPlugin (io.flutter.plugins.imagepicker), a Flutter
// plugin that no registry serves: it sets up ImagePickerApi with a plain implementation. Picking
// (the plugin's own gallery and camera work) is not in this build, so a pick fails; nothing is lost.
package io.flutter.plugins.imagepicker

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugins.PigeonStandIns

class ImagePickerPlugin : FlutterPlugin, ImagePickerApi {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) =
        ImagePickerApi.setUp(binding.binaryMessenger, this)

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) =
        ImagePickerApi.setUp(binding.binaryMessenger, null)

    override fun call(method: String, args: List<Any?>): Any? = null

    override fun call(method: String, args: List<Any?>, callback: (Any?) -> Any?) {
        callback(PigeonStandIns.result { throw UnsupportedOperationException("$method: image picking is not in this build") })
    }
}
