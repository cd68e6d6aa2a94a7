// Stand-in for video_player_android's Pigeon host API VideoPlayerInstanceApi (io.flutter.plugins.videoplayer),
// a Flutter plugin that no registry serves: the methods of one player, on channels suffixed with
// its id, and the Companion members under their R8 names that VideoPlayerInstanceMessageHandler
// calls, one a method, each answering its call.
package io.flutter.plugins.videoplayer

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.PigeonStandIns

interface VideoPlayerInstanceApi {
    /** Runs [method] with its arguments; the answer, or a throw for an error. */
    fun call(method: String, args: List<Any?>): Any?

    companion object {
        val METHODS = listOf("setLooping", "setVolume", "setPlaybackSpeed", "play", "pause", "seekTo", "getCurrentPosition", "getBufferedPosition", "getDuration", "isPlaying", "isLooping", "getAudioTracks", "selectAudioTrack")

        fun setUp(messenger: BinaryMessenger, api: VideoPlayerInstanceApi?, suffix: String) =
            PigeonStandIns.setUp(messenger, "video_player_android.VideoPlayerInstanceApi", METHODS, suffix,
                api?.let { { index: Int -> VideoPlayerInstanceMessageHandler(it, index) } })

        fun n(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 0, message, reply)

        fun b(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 1, message, reply)

        fun m(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 2, message, reply)

        fun k(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 3, message, reply)

        fun f(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 4, message, reply)

        fun l(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 5, message, reply)

        fun e(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 6, message, reply)

        fun g(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 7, message, reply)

        fun d(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 8, message, reply)

        fun a(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 9, message, reply)

        fun c(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 10, message, reply)

        fun h(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 11, message, reply)

        fun i(api: VideoPlayerInstanceApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 12, message, reply)

        private fun run(api: VideoPlayerInstanceApi, index: Int, message: Any?, reply: BasicMessageChannel.Reply<Any?>) =
            PigeonStandIns.answer(reply) { api.call(METHODS[index], PigeonStandIns.args(message)) }
    }
}
