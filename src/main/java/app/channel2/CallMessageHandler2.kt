/*
 * Routes messages from a Flutter basic message channel to a live-stream host object, with the
 * operation fixed by the kind given at construction. Each branch reads positional arguments from
 * the incoming list, calls the target, and replies once with a list. On success that list has one
 * element holding the result. On failure it has three: code, message and details from a
 * ChannelError, or, for any other Throwable, its simple class name, toString, and a string of its
 * cause and stack trace. Kind 0 and the fallback branch need the target to be an
 * RtcChannelManager.
 */
package app.channel2

import android.util.Log
import agora.engine.RtcChannelManager
import io.flutter.plugin.common.BasicMessageChannel

class CallMessageHandler2(val target: LiveStreamHostApiHolder, val kind: Int) : BasicMessageChannel.MessageHandler<Any> {
    override fun onMessage(
        message: Any?,
        reply: BasicMessageChannel.Reply<Any>
    ) {
        when (kind) {
            1 -> {
                // The casts come before the try block, so a message that is not a list, or has no
                // join request at index 0, throws out of onMessage and is not turned into an error
                // reply.
                val argsArray = message as List<*>
                val joinRequest = argsArray[0] as LiveStreamJoinRequest
                var wrapped: List<Any?>
                try {
                    wrapped = listOf(target.joinChannel(joinRequest))
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                // Called once on both the success and the failure path, so the caller always gets
                // exactly one reply per message.
                reply.reply(wrapped)
            }
            2 -> {
                val argsArray = message as List<*>
                // Going through Number accepts either Int or Long from the codec; for example, a
                // uid of 42 that arrives as an Int becomes 42L.
                val uid = (argsArray[0] as Number).toLong()
                val token = argsArray[1] as String
                var wrapped: List<Any?>
                try {
                    wrapped = listOf(target.renewToken(uid, token))
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
            0 -> {
                var wrapped: List<Any?>
                try {
                    // Reports supported as the inverse of released. If target is not an
                    // RtcChannelManager, the ClassCastException is caught and sent back as an
                    // error reply.
                    wrapped = listOf(!(target as RtcChannelManager).released)
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                val argsArray = message as List<*>
                // A null entry, or a non-null number, is accepted here; null leads to the
                // unconditional stop below.
                val channelId = (argsArray[0] as Number?)?.toLong()
                var wrapped: List<Any?>
                try {
                    val manager = target as RtcChannelManager
                    // A null id stops unconditionally; otherwise only the active or pending channel is stopped.
                    if (channelId != null) {
                        val channel = manager.session
                        // Example: the session id is 7 and channelId is 9. If pendingUid is 9, the
                        // channel is stopped. If pendingUid is 5 or null, nothing is stopped, and
                        // the reply is still a success.
                        if (channel == null || channelId != channel.sessionId) {
                            val pendingId = manager.pendingUid
                            if (pendingId != null && channelId == pendingId) {
                                manager.stopChannel()
                            }
                        } else {
                            manager.stopChannel()
                        }
                    } else {
                        manager.stopChannel()
                    }
                    // Stopping returns no value, so success is sent as a single null, whether or
                    // not a stop actually happened.
                    wrapped = listOf<Any?>(null)
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }
}
