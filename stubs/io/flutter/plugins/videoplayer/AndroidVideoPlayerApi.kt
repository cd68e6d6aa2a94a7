// Stand-in for video_player_android's Pigeon host API AndroidVideoPlayerApi (io.flutter.plugins.videoplayer),
// a Flutter plugin that no registry serves: its methods by name, and the Companion members under
// their R8 names that AndroidVideoPlayerMessageHandler calls, one a method, each answering its call.
package io.flutter.plugins.videoplayer

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.PigeonStandIns

interface AndroidVideoPlayerApi {
    /** Runs [method] with its arguments; the answer, or a throw for an error. */
    fun call(method: String, args: List<Any?>): Any?

    companion object {
        val METHODS = listOf("initialize", "createForPlatformView", "createForTextureView", "dispose", "setMixWithOthers", "getLookupKeyForAsset")

        fun setUp(messenger: BinaryMessenger, api: AndroidVideoPlayerApi?) =
            PigeonStandIns.setUp(messenger, "video_player_android.AndroidVideoPlayerApi", METHODS, "",
                api?.let { { index: Int -> AndroidVideoPlayerMessageHandler(it, index) } })

        fun d(api: AndroidVideoPlayerApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 0, message, reply)

        fun f(api: AndroidVideoPlayerApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 1, message, reply)

        fun e(api: AndroidVideoPlayerApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 2, message, reply)

        fun c(api: AndroidVideoPlayerApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 3, message, reply)

        fun b(api: AndroidVideoPlayerApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 4, message, reply)

        fun a(api: AndroidVideoPlayerApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 5, message, reply)

        private fun run(api: AndroidVideoPlayerApi, index: Int, message: Any?, reply: BasicMessageChannel.Reply<Any?>) =
            PigeonStandIns.answer(reply) { api.call(METHODS[index], PigeonStandIns.args(message)) }
    }
}
