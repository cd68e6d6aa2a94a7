/*
 * Answers layout channel calls from the Flutter side, with one message type per instance. Branch 0
 * takes a ResolvedLayout, branch 1 an app string, and the remaining branches an app string, a
 * context string and an optional event string. Each branch builds an action object and passes it
 * to PresentationState.runOnMainThread. Branch 2 and the default branch build the same
 * ScreenUpdateAction from context and event and differ only in its last argument, 0 or 1.
 */
package app.channel2

import app.call.ui.PresentationState
import app.call.ui.ScreenUpdateAction
import app.rtc2.SdpMapper
import io.flutter.plugin.common.BasicMessageChannel

/**
 * Serves one layout channel message per instance, picked by callId. Every branch hands its work to
 * PresentationState.runOnMainThread and replies once that call returns.
 */
internal class PluginMessageHandler(
    private val api: LayoutHostApiRef,
    private val callId: Int,
) : BasicMessageChannel.MessageHandler<Any?> {
    /**
     * The suppression covers the casts of payload to List<Any?>.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onMessage(
        payload: Any?,
        reply: BasicMessageChannel.Reply<Any?>
    ) {
        when (callId) {
            0 -> {
                // The cast runs before the try, so a payload that is not a list with a
                // ResolvedLayout first throws out of onMessage without a reply.
                val layoutArg = (payload as List<Any?>)[0] as ResolvedLayout
                val wrapped: List<Any?> = try {
                    // The joined text is built but not used.
                    (layoutArg.slots ?: emptyList<Any?>()).joinToString(" ", transform = SdpMapper(26) as (Any?) -> CharSequence)
                    // The layout is handed, together with 13, to the action that runs through
                    // runOnMainThread.
                    PresentationState.runOnMainThread(androidx.lifecycle.t0_2(layoutArg, 13))
                    listOf(null)
                } catch (e: Throwable) {
                    // This handler passes through ChannelError, not ChannelException. Any other
                    // throwable is reported by class name, toString() and its cause plus stack
                    // trace.
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                // The reply is one-element null on success or the three-element error list, sent
                // once either way.
                reply.reply(wrapped)
            }
            1 -> {
                val appArg = (payload as List<Any?>)[0] as String
                val wrapped: List<Any?> = try {
                    PresentationState.runOnMainThread(ValueSupplier(10))
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
            2 -> {
                val args = payload as List<Any?>
                val appArg = args[0] as String
                val contextArg = args[1] as String
                // The third element may be null; anything other than a String or null throws
                // before the try.
                val eventArg = args[2] as String?
                val wrapped: List<Any?> = try {
                    // The action gets the context and the event with 0; the default branch passes
                    // 1 instead.
                    PresentationState.runOnMainThread(ScreenUpdateAction(contextArg, eventArg, 0))
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                // Every callId other than 0, 1 and 2 lands here and expects the same three-element
                // payload as branch 2.
                val args = payload as List<Any?>
                val appArg = args[0] as String
                val contextArg = args[1] as String
                val eventArg = args[2] as String?
                val wrapped: List<Any?> = try {
                    PresentationState.runOnMainThread(ScreenUpdateAction(contextArg, eventArg, 1))
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }
}
