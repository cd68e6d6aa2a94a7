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
            when (kind) {
                // setIncomingCallTimeoutSeconds: the delay after which a reported incoming call
                // times out.
                1 -> target.delaySeconds = (args!![0] as Number).toInt()
                // reportIncomingCall
                4 -> target.reportIncomingCall(args!![0] as SystemIncomingCall)
                // setOnlineInComingCallBySystem: whether Telecom is told of incoming calls while
                // the app is in the foreground.
                5 -> target.allowWithoutForeground = args!![0] as Boolean
                // reportOutgoingCall
                7 -> target.placeOutgoingCall(
                    args!![0] as String,
                    args[1] as String,
                    args[2] as String,
                    args[3] as Boolean
                )
                // 0 setSystemCallMuted, 2 isSystemCallSupported, 3 takePendingRedialHandle,
                // 6 setIncomingCallRingtone, 8 reportCallConnected, 9 endSystemCall,
                // 10 setSystemCallHeld: TelecomCallManager has no member for these yet.
                else -> throw UnsupportedOperationException(
                    "SystemCallHostApi handler $kind has no TelecomCallManager method"
                )
            }
            wrapped = listOf<Any?>(null)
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
