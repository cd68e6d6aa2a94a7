/*
 * Runs one call-screen or system-call event for a call id. Kinds 0 to 2 notify the presentation
 * Flutter API, kind 5 and every unmatched kind notify the system-call Flutter API, and kinds 3 and
 * 4 manage one delayed pending action. Kind 4 stores the id and schedules the shared dispatcher
 * after a delay. Kind 3 cancels that schedule and runs the stored pending action when the id
 * matches. Both use MainThreadRunner's lastReason, pendingAction and main handler, and every
 * branch returns Unit.
 */
package app.call.ui

import app.call.ui2.CallManager
import app.call.ui2.MainThreadRunner
import app.channel2.ChannelReply
import app.channel2.MessengerChannelApi
import app.channel2.StatsHostApi
import app.rtc2.SdpMapper
import app.rtc4.ValueMapper
import com.pedro.library.base.e_2
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec

/**
 * Call-screen event for [callId]; [kind] selects the Flutter notification or pending-action step to run.
 */
class CallEventAction(
    val callId: String?,
    val kind: Int
) : () -> Any? {

    /**
     * Building with a message always gives a kind 3 task; the message is ignored.
     */
    constructor(callId: String?, @Suppress("UNUSED_PARAMETER") message: String?) : this(callId, 3)

    override fun invoke(): Any? {
        when (kind) {
            // Kinds 0 to 2 send the call id as a one-element list on the hang-up, redial and
            // close-ended channels; nothing is sent while no presentation Flutter API is
            // registered.
            0 -> {
                val chatMessagesPaneBindingLazy = PresentationState.flutterApi
                if (chatMessagesPaneBindingLazy != null) {
                    val codec = SdpMapper(27)
                    val channelName = "dev.flutter.pigeon.rtc_sdk.PresentationFlutterApi.onCallScreenHangUp" +
                        if (chatMessagesPaneBindingLazy.prefix.length > 0) ".${chatMessagesPaneBindingLazy.prefix}" else ""
                    val dispatcher = BasicMessageChannel<Any?>(chatMessagesPaneBindingLazy.messenger, channelName, MessengerChannelApi.codec.value as MessageCodec<Any?>)
                    dispatcher.send(listOf(callId), e_2(codec, channelName, 13))
                }
            }
            1 -> {
                val chatMessagesPaneBindingLazy = PresentationState.flutterApi
                if (chatMessagesPaneBindingLazy != null) {
                    val codec = SdpMapper(27)
                    val channelName = "dev.flutter.pigeon.rtc_sdk.PresentationFlutterApi.onCallScreenRedial" +
                        if (chatMessagesPaneBindingLazy.prefix.length > 0) ".${chatMessagesPaneBindingLazy.prefix}" else ""
                    val dispatcher = BasicMessageChannel<Any?>(chatMessagesPaneBindingLazy.messenger, channelName, MessengerChannelApi.codec.value as MessageCodec<Any?>)
                    dispatcher.send(listOf(callId), e_2(codec, channelName, 15))
                }
            }
            2 -> {
                val chatMessagesPaneBindingLazy = PresentationState.flutterApi
                if (chatMessagesPaneBindingLazy != null) {
                    val codec = SdpMapper(27)
                    val channelName = "dev.flutter.pigeon.rtc_sdk.PresentationFlutterApi.onCallScreenCloseEnded" +
                        if (chatMessagesPaneBindingLazy.prefix.length > 0) ".${chatMessagesPaneBindingLazy.prefix}" else ""
                    val dispatcher = BasicMessageChannel<Any?>(chatMessagesPaneBindingLazy.messenger, channelName, MessengerChannelApi.codec.value as MessageCodec<Any?>)
                    dispatcher.send(listOf(callId), e_2(codec, channelName, 12))
                }
            }
            // Runs only when a reason is stored and either no call id was given or it equals the
            // stored one, so a null callId matches any stored reason.
            3 -> {
                val lastReason = MainThreadRunner.lastReason
                if (lastReason != null && (callId == null || callId == lastReason)) {
                    System.currentTimeMillis()
                    // The reason and the delayed dispatcher are cleared before the action runs,
                    // and the action is taken out of the shared field first, so it runs at most
                    // once even if it schedules new work.
                    MainThreadRunner.lastReason = null
                    MainThreadRunner.mainHandler.removeCallbacks(MainThreadRunner.dispatcher)
                    val pendingAction = MainThreadRunner.pendingAction
                    MainThreadRunner.pendingAction = null
                    if (pendingAction != null) {
                        pendingAction.invoke()
                    }
                }
            }
            4 -> {
                // Each call restarts the 800 ms delay: any earlier posting of the dispatcher is
                // removed before the new one is posted, so only the latest call id is kept.
                MainThreadRunner.lastReason = callId
                System.currentTimeMillis()
                MainThreadRunner.mainHandler.removeCallbacks(MainThreadRunner.dispatcher)
                MainThreadRunner.mainHandler.postDelayed(MainThreadRunner.dispatcher, 800L)
            }
            // Kind 5 reports the system call as ended and every unmatched kind reports it as
            // answered, using the system-call Dart host with the same dot-suffix rule; nothing is
            // sent when no host is registered.
            5 -> {
                val activity = CallManager.dartHost
                if (activity != null) {
                    val holder = ValueMapper(1)
                    val channelName = "dev.flutter.pigeon.rtc_sdk.SystemCallFlutterApi.onSystemCallEnded" +
                        if (activity.channelNameSuffix.length > 0) ".${activity.channelNameSuffix}" else ""
                    val dispatcher = StatsHostApi.codec.value as MessageCodec<Any?>
                    BasicMessageChannel<Any?>(activity.messenger, channelName, dispatcher).send(listOf(callId), ChannelReply(holder, channelName, 0))
                }
            }
            else -> {
                val activity = CallManager.dartHost
                if (activity != null) {
                    val holder = ValueMapper(1)
                    val channelName = "dev.flutter.pigeon.rtc_sdk.SystemCallFlutterApi.onSystemCallAnswered" +
                        if (activity.channelNameSuffix.length > 0) ".${activity.channelNameSuffix}" else ""
                    val dispatcher = StatsHostApi.codec.value as MessageCodec<Any?>
                    BasicMessageChannel<Any?>(activity.messenger, channelName, dispatcher).send(listOf(callId), ChannelReply(holder, channelName, 1))
                }
            }
        }
        return Unit
    }
}
