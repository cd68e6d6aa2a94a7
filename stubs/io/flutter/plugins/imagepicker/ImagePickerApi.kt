// Stand-in for image_picker_android's Pigeon host API ImagePickerApi (io.flutter.plugins.imagepicker),
// a Flutter plugin that no registry serves: its methods by name, and the Companion members under
// their R8 names that ImagePickerMessageHandler and ImagePickerCallFunction call.
package io.flutter.plugins.imagepicker

import al.k_2
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.PigeonStandIns

interface ImagePickerApi {
    /** Runs retrieveLostResults; the answer, or a throw for an error. */
    fun call(method: String, args: List<Any?>): Any?

    /** Starts [method] (pickImages, pickVideos, pickMedia); [callback] gets its result. */
    fun call(method: String, args: List<Any?>, callback: (Any?) -> Any?)

    companion object {
        val METHODS = listOf("pickImages", "pickVideos", "pickMedia", "retrieveLostResults")

        fun setUp(messenger: BinaryMessenger, api: ImagePickerApi?) =
            PigeonStandIns.setUp(messenger, "image_picker_android.ImagePickerApi", METHODS, "",
                api?.let { { index: Int -> ImagePickerMessageHandler(it, index) } })

        fun h(api: ImagePickerApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) =
            api.call(METHODS[0], PigeonStandIns.args(message), ImagePickerCallFunction(reply, 0))

        fun b(api: ImagePickerApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) =
            api.call(METHODS[1], PigeonStandIns.args(message), ImagePickerCallFunction(reply, 1))

        fun d(api: ImagePickerApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) =
            api.call(METHODS[2], PigeonStandIns.args(message), ImagePickerCallFunction(reply, 2))

        fun a(api: ImagePickerApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) =
            PigeonStandIns.answer(reply) { api.call(METHODS[3], PigeonStandIns.args(message)) }

        fun c(reply: BasicMessageChannel.Reply<Any?>, result: k_2) = PigeonStandIns.answer(reply, result)

        fun f(reply: BasicMessageChannel.Reply<Any?>, result: k_2) = PigeonStandIns.answer(reply, result)

        fun e(reply: BasicMessageChannel.Reply<Any?>, result: k_2) = PigeonStandIns.answer(reply, result)
    }
}
