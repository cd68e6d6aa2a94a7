/*
 * Sends three kinds of callback through one integer switch. A channel reply arrives in reply,
 * which turns the raw message into either a success or an error value and hands it, with the
 * stored callback, to ResultUtils.report. The error class depends on kind, but whether the result
 * is success or error depends only on the shape of the message. run(decoder) and run(scope) carry
 * no message and pass channelName with their argument on to FromFileBase or SentryFlutterPlugin.
 * No call changes channelName, kind or callback after construction, so calls may come in any order
 * and any number of times.
 */
package com.pedro.library.base

import app.channel2.ChannelError
import app.channel2.ConnectionError
import app.channel2.HostApiError
import app.channel2.MessageError
import app.channel2.ReplyError
import com.pedro.encoder.input.decoder.BaseDecoder
import com.pedro.library.util.IORunnable
import completion.Completion
import io.flutter.plugin.common.BasicMessageChannel
import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.flutter.SentryFlutterPlugin
import result.ResultUtils
import settings.ChannelSettings
import state.ReplyStates
import unnamed.StringFormat

/**
 * One object serves three callback roles: reply, run(decoder) and run(scope). kind is fixed at
 * construction and decides which branch each role takes. channelName and, for a Flutter API reply,
 * the callback that receives its Result are the only other state kept.
 */
class e_2(
    @JvmField val channelName: String,
    @JvmField val kind: Int,
) : IORunnable, ScopeCallback, BasicMessageChannel.Reply<Any?> {

    /**
     * Stays null for objects made with the two-argument constructor, and only the three-argument
     * constructor sets it. reply passes it unchanged to ResultUtils.report in every branch, and
     * neither run method reads it.
     */
    private var callback: ((Any?) -> Any?)? = null

    /**
     * Delegates to the primary constructor first, so channelName and kind are set before callback
     * is stored. The callback comes first in this argument list, unlike the primary constructor.
     */
    constructor(callback: (Any?) -> Any?, channelName: String, kind: Int) : this(channelName, kind) {
        this.callback = callback
    }

    // Some cases read a shared value after reporting; the value itself is not used.
    override fun reply(obj: Any?) {
        // kind picks the error class and the trailing read. Kinds 3 to 5 give ChannelError with
        // ReplyStates.DEFAULT, and 6 and 7 give MessageError with ChannelSettings.DEFAULT_VALUE.
        // Kinds 8 to 10 and 16 to 28 give ConnectionError with no read, and 11 to 15 give
        // ReplyError with ReplyStates.DEFAULT. Any other value, including 0, 1, 2 and negatives,
        // reaches the else branch with HostApiError and Completion.INSTANCE. Every branch applies
        // the same three-step test to obj, so only the reported type differs.
        when (kind) {
            3 -> {
                // A null obj is not a List either, so null and any non-list value both land here.
                // The error uses the fixed code "channel-error", a message built by
                // StringFormat.format around channelName, and an empty string as details.
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ChannelError("channel-error", errorMessage, ""))
                    ReplyStates.DEFAULT
                    // Returning here keeps the later index reads from running on a value that was
                    // never checked to be a list.
                    return
                }
                // A list with zero or one element reports success. Only a longer list is read as
                // an error.
                if (obj.size <= 1) {
                    // Reports null as the success value, and any single element the list holds is
                    // not passed on.
                    ResultUtils.report(callback, null)
                    ReplyStates.DEFAULT
                    return
                }
                // From here the list has at least two elements, and index 2 is read as well, so
                // the message must hold three or more. Elements 0 and 1 must be non-null Strings,
                // or the cast throws before anything is reported. Example: a list of "E42",
                // "busy", null reports ChannelError("E42", "busy", null), and elements past index
                // 2 are ignored.
                val code = obj[0] as String
                val message = obj[1] as String
                // details is the only element cast to a nullable type, so a null third element is
                // accepted while a null first or second is not.
                val details = obj[2] as String?
                ResultUtils.report(callback, ChannelError(code, message, details))
                ReplyStates.DEFAULT
            }
            // Same steps as kind 3, reporting ChannelError in each of the three outcomes and
            // reading ReplyStates.DEFAULT before each return.
            4 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ChannelError("channel-error", errorMessage, ""))
                    ReplyStates.DEFAULT
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    ReplyStates.DEFAULT
                    return
                }
                // The index reads follow the same rule as kind 3: three or more elements, with two
                // non-null Strings first and a String or null third.
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ChannelError(code, message, details))
                ReplyStates.DEFAULT
            }
            // Kind 5 repeats the kind 3 path unchanged, so a change to one of kinds 3, 4 or 5 has
            // to be made in all three to keep them alike.
            5 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ChannelError("channel-error", errorMessage, ""))
                    ReplyStates.DEFAULT
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    ReplyStates.DEFAULT
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ChannelError(code, message, details))
                ReplyStates.DEFAULT
            }
            // Kinds 6 and 7 wrap errors in MessageError rather than ChannelError. Success still
            // reports null, and the value read after reporting comes from ChannelSettings instead
            // of ReplyStates.
            6 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    // For a non-list reply, MessageError gets the same "channel-error" code,
                    // formatted message and empty details as the ChannelError branches.
                    ResultUtils.report(callback, MessageError("channel-error", errorMessage, ""))
                    ChannelSettings.DEFAULT_VALUE
                    return
                }
                // Success and error both go through ResultUtils.report with the same callback.
                // Only the second argument differs: null or an error object.
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    ChannelSettings.DEFAULT_VALUE
                    return
                }
                // Example: a list of "E7", "denied", "retry later" reports MessageError("E7",
                // "denied", "retry later").
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, MessageError(code, message, details))
                ChannelSettings.DEFAULT_VALUE
            }
            // Identical to kind 6 in every outcome, including the ChannelSettings read.
            7 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, MessageError("channel-error", errorMessage, ""))
                    ChannelSettings.DEFAULT_VALUE
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    ChannelSettings.DEFAULT_VALUE
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, MessageError(code, message, details))
                ChannelSettings.DEFAULT_VALUE
            }
            // Cases 8 to 10 report ConnectionError, or success for a short list.
            8 -> {
                // The ConnectionError branches read no shared value, so each check returns
                // straight after reporting and the final report ends the branch.
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                // code and message come from the first two elements and details from the third,
                // the same layout every branch expects.
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            // Kind 9 takes the ConnectionError path of kind 8 unchanged.
            9 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            // Kind 10 takes the same ConnectionError path as kinds 8 and 9.
            10 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            // Kinds 11 to 15 form the ReplyError group. Each reports through the same callback and
            // then reads ReplyStates.DEFAULT, as kinds 3 to 5 do.
            11 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    // A non-list reply here yields ReplyError with code "channel-error" and the
                    // message formatted from channelName.
                    ResultUtils.report(callback, ReplyError("channel-error", errorMessage, ""))
                    ReplyStates.DEFAULT
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    ReplyStates.DEFAULT
                    return
                }
                // Example: with kind 11, a list of "timeout", "no answer", null reports
                // ReplyError("timeout", "no answer", null).
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ReplyError(code, message, details))
                ReplyStates.DEFAULT
            }
            // Kind 12 follows the kind 11 path unchanged.
            12 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ReplyError("channel-error", errorMessage, ""))
                    ReplyStates.DEFAULT
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    ReplyStates.DEFAULT
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ReplyError(code, message, details))
                ReplyStates.DEFAULT
            }
            // Kind 13 follows the kind 11 path unchanged.
            13 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ReplyError("channel-error", errorMessage, ""))
                    ReplyStates.DEFAULT
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    ReplyStates.DEFAULT
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ReplyError(code, message, details))
                ReplyStates.DEFAULT
            }
            // Kind 14 follows the kind 11 path unchanged.
            14 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ReplyError("channel-error", errorMessage, ""))
                    ReplyStates.DEFAULT
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    ReplyStates.DEFAULT
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ReplyError(code, message, details))
                ReplyStates.DEFAULT
            }
            // Kind 15 closes the ReplyError group. Kind 16 goes back to ConnectionError.
            15 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ReplyError("channel-error", errorMessage, ""))
                    ReplyStates.DEFAULT
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    ReplyStates.DEFAULT
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ReplyError(code, message, details))
                ReplyStates.DEFAULT
            }
            // Kinds 16 to 28 follow the ConnectionError path of kinds 8 to 10, with no difference
            // in any outcome.
            16 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            // Same ConnectionError path as kind 16: format error, null success, or an error built
            // from three list elements.
            17 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            18 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            19 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            20 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            // Kind 21 also reports ConnectionError in every failing outcome.
            21 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            22 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            23 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            24 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            // Kind 25 also follows the ConnectionError path.
            25 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            26 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            27 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            // Kind 28 is the last explicit case, and 29 and above fall through to the else branch.
            28 -> {
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, ConnectionError("channel-error", errorMessage, ""))
                    return
                }
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    return
                }
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, ConnectionError(code, message, details))
            }
            else -> {
                // Reached for every kind without a case above, including 0, the value that also
                // selects FromFileBase.a in run(decoder). A non-list reply becomes HostApiError
                // with code "channel-error".
                if (obj !is List<*>) {
                    val errorMessage = StringFormat.format("Unable to establish connection on channel: '", channelName, "'.")
                    ResultUtils.report(callback, HostApiError("channel-error", errorMessage, ""))
                    Completion.INSTANCE
                    return
                }
                // Success here also reports null, then reads Completion.INSTANCE before returning.
                if (obj.size <= 1) {
                    ResultUtils.report(callback, null)
                    Completion.INSTANCE
                    return
                }
                // Example: with kind 0, a list of "E1", "bad args", null reports
                // HostApiError("E1", "bad args", null).
                val code = obj[0] as String
                val message = obj[1] as String
                val details = obj[2] as String?
                ResultUtils.report(callback, HostApiError(code, message, details))
                Completion.INSTANCE
            }
        }
    }

    /**
     * Uses the same kind as reply, so one value sets both behaviours. Kind 3, for instance,
     * reports ChannelError replies and sends decoders to FromFileBase.e. Kind 0 reports
     * HostApiError replies and sends decoders to FromFileBase.a.
     */
    override fun run(decoder: BaseDecoder) {
        when (kind) {
            // Only kind 0 selects a. Every other value, including those that pick specific reply
            // errors, calls e with the same two arguments in the same order.
            0 -> FromFileBase.a(channelName, decoder)
            else -> FromFileBase.e(channelName, decoder)
        }
    }

    /**
     * Ignores kind and callback, so every instance forwards a scope the same way whatever it was
     * built for.
     */
    override fun run(scope: IScope) {
        // channelName goes first and the scope second, the same order the FromFileBase calls use
        // for channelName and the decoder.
        SentryFlutterPlugin.Companion.b(channelName, scope)
    }

}
