/*
 * Handles calls arriving over a Flutter BasicMessageChannel that drive a native call screen. Each
 * handler instance is bound to one operation by its method number, and every message to it runs
 * that one branch. The branches read and write the shared PresentationState: the current call
 * screen, the current activity, the stored button labels and the Flutter API. A branch replies
 * once with a one-element list holding its result, or null for operations with no result. On a
 * thrown exception it replies with a three-element error list instead.
 */
package app.channel2

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.lifecycle.Lifecycle
import app.call.ui.ButtonLabelsUpdater
import app.call.ui.PresentationState
import callscreen.CallScreenHost
import com.example.rtc_sdk.presentation.CallScreenActivity
import io.flutter.plugin.common.BasicMessageChannel
import java.util.Objects

/**
 * method is fixed for the instance's lifetime and selects one branch. Values 0 to 10 have their
 * own branches; any other value, negative ones included, reaches the final mute branch. host may
 * be null, but then every branch fails inside its try and sends an error reply.
 */
class CallChannelHandler(val host: HostHolder?, val method: Int) : BasicMessageChannel.MessageHandler<Any?> {
    /**
     * Each branch starts from a success reply, overwrites it with an error list if its try throws,
     * then calls reply.reply once at the end. The argument unpacking in branches that take
     * arguments sits before the try, so a malformed message is not turned into an error list.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (method) {
            0 -> run {
                // A one-element list means success; here it carries null because ensureReady
                // returns nothing to Dart.
                var wrapped: List<Any?> = listOf(null)
                try {
                    (host as CallScreenHost?)!!.ensureReady()
                } catch (exception: Throwable) {
                    // ChannelError supplies its own code, message and details, which pass through
                    // to Dart unchanged.
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        // Any other Throwable is reported with its simple class name as the code,
                        // its toString as the message, and the cause plus full stack trace as
                        // details. For example, a null host gives the code "NullPointerException"
                        // from the !! below.
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
            // Reports whether the device declares picture-in-picture support, using the host's
            // context to reach the PackageManager.
            1 -> run {
                var wrapped: List<Any?> = listOf(null)
                try {
                    val pm: PackageManager = (host as CallScreenHost?)!!.context.getPackageManager()
                    // The reply is [true] or [false], not [null].
                    wrapped = listOf(pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
            // Puts the current call screen into picture-in-picture with the activity's own
            // parameters. With no call screen registered, nothing happens and the reply is still
            // [null].
            2 -> run {
                var wrapped: List<Any?> = listOf(null)
                try {
                    (host as CallScreenHost?)!!
                    val callScreen = PresentationState.callScreen
                    if (callScreen != null) {
                        callScreen.enterPictureInPictureMode(CallScreenActivity.buildPipParams())
                    }
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
            // Launches CallScreenActivity with the call id and video flag taken from the request
            // sent by Dart.
            3 -> run {
                // The first list element must be a PresentCallScreenRequest, or these casts throw
                // outside the try.
                val args: List<Any?> = message as List<Any?>
                val requestArg: PresentCallScreenRequest = args[0] as PresentCallScreenRequest
                var wrapped: List<Any?> = listOf(null)
                try {
                    val callHost = (host as CallScreenHost?)!!
                    val currentActivity = PresentationState.activity
                    // Starting from the current activity keeps the call screen in that activity's
                    // task; the host context is the fallback when no activity is known.
                    val context: Context = if (currentActivity != null) currentActivity else callHost.context
                    // A missing call id becomes an empty string and a missing video flag becomes
                    // false, so both extras are always present on the intent.
                    val callId: String = requestArg.callId ?: ""
                    val isVideo: Boolean = requestArg.isVideoCall ?: false
                    val intent = Intent(context, CallScreenActivity::class.java)
                    intent.putExtra("callId", callId)
                    intent.putExtra("isVideoCall", isVideo)
                    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                    // non-Activity context, which is the host-context case here.
                    if (currentActivity == null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
            // Brings an existing call screen back to the front and does nothing when none is
            // registered.
            4 -> run {
                var wrapped: List<Any?> = listOf(null)
                try {
                    (host as CallScreenHost?)!!
                    val callScreen = PresentationState.callScreen
                    if (callScreen != null) {
                        val intent = Intent(callScreen, CallScreenActivity::class.java)
                        // SINGLE_TOP makes an instance already at the top of its task receive the
                        // intent through onNewIntent instead of being stacked again. The intent
                        // carries no call extras.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        callScreen.startActivity(intent)
                    }
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
            // Stores the labels in PresentationState even when no screen exists, so a call screen
            // opened later can read them.
            5 -> run {
                val args: List<Any?> = message as List<Any?>
                val labelsArg: CallButtonLabels = args[0] as CallButtonLabels
                var wrapped: List<Any?> = listOf(null)
                try {
                    (host as CallScreenHost?)!!
                    PresentationState.buttonLabels = labelsArg
                    val callScreen = PresentationState.callScreen
                    if (callScreen != null) {
                        // An open screen also gets the labels directly, and the view update is
                        // posted through runOnUiThread so it runs on the UI thread.
                        callScreen.buttonLabels = labelsArg
                        callScreen.runOnUiThread(ButtonLabelsUpdater(callScreen))
                    }
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
            // Replies [true] only when a call screen exists, is not finishing or destroyed, and
            // its lifecycle is at least STARTED.
            6 -> run {
                var wrapped: List<Any?> = listOf(null)
                try {
                    (host as CallScreenHost?)!!
                    val callScreen = PresentationState.callScreen
                    val activity: CallScreenActivity? = if (callScreen != null) callScreen else null
                    var isAlive = false
                    if (activity != null) {
                        val state = activity.lifecycle.currentState
                        // isAtLeast(STARTED) accepts STARTED and RESUMED. A paused but visible
                        // screen, such as one in picture-in-picture, counts as alive; a stopped
                        // one in CREATED does not.
                        isAlive = !activity.isFinishing() && !activity.isDestroyed() &&
                                state.isAtLeast(Lifecycle.State.STARTED)
                        // results are not used
                        activity.isInPictureInPictureMode()
                        activity.isFinishing()
                        activity.isDestroyed()
                        Objects.toString(state)
                    }
                    // With no call screen, isAlive stays false and the reply is [false] rather
                    // than an error.
                    wrapped = listOf(isAlive)
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
            // Takes a String as the first list element and enters picture-in-picture on the
            // current call screen, as branch 2 does.
            7 -> run {
                val args: List<Any?> = message as List<Any?>
                val callIdArg: String = args[0] as String
                var wrapped: List<Any?> = listOf(null)
                try {
                    (host as CallScreenHost?)!!
                    val callScreen = PresentationState.callScreen
                    if (callScreen != null) {
                        callScreen.enterPictureInPictureMode(CallScreenActivity.buildPipParams())
                    }
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
            // Takes a String as the first list element and brings the current call screen to the
            // front with SINGLE_TOP, as branch 4 does.
            8 -> run {
                val args: List<Any?> = message as List<Any?>
                val callIdArg: String = args[0] as String
                var wrapped: List<Any?> = listOf(null)
                try {
                    (host as CallScreenHost?)!!
                    val callScreen = PresentationState.callScreen
                    if (callScreen != null) {
                        val intent = Intent(callScreen, CallScreenActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        callScreen.startActivity(intent)
                    }
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
            // Closes the current call screen with finish(); with none registered, the reply is
            // still [null].
            9 -> run {
                val args: List<Any?> = message as List<Any?>
                val callIdArg: String = args[0] as String
                var wrapped: List<Any?> = listOf(null)
                try {
                    (host as CallScreenHost?)!!
                    val callScreen = PresentationState.callScreen
                    if (callScreen != null) {
                        callScreen.finish()
                    }
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
            // Expects two Strings: element 0 is the previous id and element 1 is the new call id.
            10 -> run {
                val args: List<Any?> = message as List<Any?>
                val previousIdArg: String = args[0] as String
                val callIdArg: String = args[1] as String
                var wrapped: List<Any?> = listOf(null)
                try {
                    (host as CallScreenHost?)!!
                    val callScreen = PresentationState.callScreen
                    // Only the new id is compared with the screen's mCallId. For example, if the
                    // screen holds "a", the message ["a","b"] sets it to "b", while ["x","a"]
                    // leaves it unchanged.
                    if (callScreen != null && callIdArg != callScreen.mCallId) {
                        callScreen.mCallId = callIdArg
                    }
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
            else -> run {
                // The first list element must be a Boolean and becomes the screen's muted flag.
                val args: List<Any?> = message as List<Any?>
                val emitArg: Boolean = args[0] as Boolean
                var wrapped: List<Any?> = listOf(null)
                try {
                    (host as CallScreenHost?)!!
                    val flutterApi = PresentationState.flutterApi
                    // The call screen, if one is up, shows the microphone state Dart sets.
                    PresentationState.callScreen?.let { screen ->
                        screen.muted = emitArg
                        // refreshControls is posted to the UI thread after muted is set, so the
                        // redraw reads the new value.
                        screen.runOnUiThread { screen.refreshControls() }
                    }
                } catch (exception: Throwable) {
                    wrapped = if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                reply.reply(wrapped)
            }
        }
    }
}
