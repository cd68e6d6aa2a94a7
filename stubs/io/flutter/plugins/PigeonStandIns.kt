// Helpers of the stand-ins for other authors' Pigeon host APIs (google_sign_in_android,
// image_picker_android, shared_preferences_android, url_launcher_android, video_player_android),
// whose plugins no registry serves: each API's channels, one per method, and their answers in
// Pigeon's form ([value], or [code, message, details] for an error).
package io.flutter.plugins

import al.k_2
import app.util.coroutines.ChannelHelpers
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

object PigeonStandIns {
    /** Sets one channel "dev.flutter.pigeon.<api>.<method><suffix>" a method, each with handler(index), or none. */
    @Suppress("UNCHECKED_CAST")
    fun setUp(messenger: BinaryMessenger, api: String, methods: List<String>, suffix: String, handler: ((Int) -> Any)?) {
        val codec = StandardMessageCodec()
        methods.forEachIndexed { index, method ->
            BasicMessageChannel(messenger, "dev.flutter.pigeon.$api.$method$suffix", codec)
                .setMessageHandler(handler?.invoke(index) as BasicMessageChannel.MessageHandler<Any?>?)
        }
    }

    /** The call's arguments, in order. */
    fun args(message: Any?): List<Any?> = message as? List<Any?> ?: emptyList()

    /** Answers with what body gives, or the error it throws. */
    fun answer(reply: BasicMessageChannel.Reply<Any?>, body: () -> Any?) {
        val value = try {
            body()
        } catch (e: Throwable) {
            reply.reply(ChannelHelpers.describeThrowable(e))
            return
        }
        reply.reply(listOf(value))
    }

    /** Answers with a callback's result: its value, or its failure; gives Unit, as the callback does. */
    fun answer(reply: BasicMessageChannel.Reply<Any?>, result: k_2): Any {
        answer(reply) { k_2.a(result.a)?.let { throw it } ?: result.a }
        return Unit
    }

    /** A callback's result from body: its value, or the failure it throws. */
    fun result(body: () -> Any?): k_2 = k_2(try { body() } catch (e: Throwable) { al.j_2(e) })
}
