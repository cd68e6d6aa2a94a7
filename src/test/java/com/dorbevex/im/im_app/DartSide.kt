package com.dorbevex.im.im_app

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

/** Test helper: plays the Dart side of the engine's channels, as the app's Dart code would. */
class DartSide(private val engine: FlutterEngine) {

    /** The answer to one method call: a success value, or an error code, or neither (not implemented). */
    data class Answer(val value: Any?, val errorCode: String?, val implemented: Boolean)

    /** Calls [method] on [channel] and waits for the main looper to settle; the answer as the Dart side decodes it. */
    fun call(channel: String, method: String, arguments: Any? = null): Answer {
        var answer: Answer? = null
        val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))
        engine.dartExecutor.handlePlatformMessage(channel, message) { reply ->
            answer = decode(reply)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return answer ?: error("no answer on $channel for $method")
    }

    /** Sends a Pigeon message on [channel] in [codec] and waits for the main looper to settle; the decoded reply. */
    fun pigeon(channel: String, codec: MessageCodec<Any?>, arguments: Any?): Any? {
        var reply: Any? = null
        engine.dartExecutor.handlePlatformMessage(channel, codec.encodeMessage(arguments)) { reply = codec.decodeMessage(it) }
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /** Collects the method calls the Java side makes on [channel] (invokeMethod), answering null. */
    fun calls(channel: String): MutableList<MethodCall> {
        val seen = mutableListOf<MethodCall>()
        engine.dartExecutor.setDartHandler(channel) { message, reply ->
            seen += StandardMethodCodec.INSTANCE.decodeMethodCall(message!!)
            reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null))
        }
        return seen
    }

    /** Listens on event channel [channel]; the events (or error codes) sent to the Dart side. */
    fun listen(channel: String, arguments: Any? = null): MutableList<Any?> {
        val events = mutableListOf<Any?>()
        engine.dartExecutor.setDartHandler(channel) { message, reply ->
            events += try {
                StandardMethodCodec.INSTANCE.decodeEnvelope(message!!)
            } catch (e: FlutterException) {
                e.code
            }
            reply.reply(null)
        }
        check(call(channel, "listen", arguments).errorCode == null)
        return events
    }

    private fun decode(reply: ByteBuffer?): Answer {
        if (reply == null) return Answer(null, null, false)
        return try {
            Answer(StandardMethodCodec.INSTANCE.decodeEnvelope(reply), null, true)
        } catch (e: FlutterException) {
            Answer(e.details, e.code, true)
        }
    }
}
