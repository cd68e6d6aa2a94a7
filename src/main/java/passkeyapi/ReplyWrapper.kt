package passkeyapi

import app.util.coroutines.ChannelHelpers
import io.flutter.plugin.common.BasicMessageChannel

/**
 * Reply of one passkeys channel call: results collects the answer, channelReply sends it.
 */
class ReplyWrapper(
    @JvmField val results: MutableList<Any?>,
    @JvmField val channelReply: BasicMessageChannel.Reply<Any?>
) : RestoreCallback, SignalCallback {
    /** A created restore credential goes to the front of results, which are then sent. */
    override fun onSuccess(result: RegistrationResponse) {
        results.add(0, result)
        channelReply.reply(results)
    }

    /** A call without a value answers null. */
    override fun onSuccess() {
        results.add(0, null)
        channelReply.reply(results)
    }

    override fun onError(error: Throwable) = fail(error)

    /**
     * A PasskeyError is sent as [code, message, details]; any other error as its class name,
     * text and cause with stack trace.
     */
    fun fail(error: Throwable) {
        val wrapped: List<Any?> = if (error is PasskeyError) {
            listOf(error.code, error.message, error.details)
        } else {
            ChannelHelpers.describeThrowable(error)
        }
        channelReply.reply(wrapped)
    }
}
