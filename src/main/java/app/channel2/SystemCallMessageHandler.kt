package app.channel2

import android.util.Log
import app.call.ui2.TelecomCallManager
import io.flutter.plugin.common.BasicMessageChannel

/**
 * Handler for one SystemCallHostApi channel; `kind` is the index SystemCallHostApi.setUp passes
 * and picks the TelecomCallManager member the message goes to. Replies use a one-element list on
 * success and a three-element list on failure, as in the other host API handlers.
 */
class SystemCallMessageHandler(val target: TelecomCallManager, val kind: Int) : BasicMessageChannel.MessageHandler<Any> {
    override fun onMessage(
        message: Any?,
        reply: BasicMessageChannel.Reply<Any>
    ) {
        val args = message as? List<*>
        var wrapped: List<Any?>
        try {
            var result: Any? = null
            when (kind) {
                // setSystemCallMuted
                0 -> target.setSystemCallMuted(args!![0] as String, args[1] as Boolean)
                // setIncomingCallTimeoutSeconds: the delay after which a reported incoming call
                // times out.
                1 -> target.delaySeconds = (args!![0] as Number).toInt()
                // isSystemCallSupported
                2 -> result = target.isSystemCallSupported()
                // takePendingRedialHandle
                3 -> result = target.takePendingRedialHandle()
                // reportIncomingCall
                4 -> target.reportIncomingCall(args!![0] as SystemIncomingCall)
                // setOnlineInComingCallBySystem: whether Telecom is told of incoming calls while
                // the app is in the foreground.
                5 -> target.allowWithoutForeground = args!![0] as Boolean
                // setIncomingCallRingtone
                6 -> target.setIncomingCallRingtone(args!![0] as String?)
                // reportOutgoingCall
                7 -> target.placeOutgoingCall(
                    args!![0] as String,
                    args[1] as String,
                    args[2] as String,
                    args[3] as Boolean
                )
                // reportCallConnected
                8 -> target.reportCallConnected(args!![0] as String)
                // endSystemCall
                9 -> target.endSystemCall(args!![0] as String)
                // setSystemCallHeld
                else -> target.setSystemCallHeld(args!![0] as String, args[1] as Boolean)
            }
            wrapped = listOf(result)
        } catch (exception: Throwable) {
            wrapped = listOf(
                exception.javaClass.simpleName,
                exception.toString(),
                "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
            )
        }
        reply.reply(wrapped)
    }
}
