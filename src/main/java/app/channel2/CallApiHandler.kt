/*
 * Answers messages from a Flutter BasicMessageChannel by running one call-control operation
 * against an RtcSession and replying with a result list. Each CallApiHandler is built with a fixed
 * callId, and onMessage switches on that id to pick the operation. A branch reads its positional
 * arguments from the message list, casts api to RtcSession, and then either sets session fields
 * directly or hands a task to the engine's runOnMainThread. A branch that reaches its try block
 * replies once: a list holding a single null on success, or the three-element list from wrapError
 * when the operation throws.
 */
package app.channel2

import android.os.SystemClock
import android.util.Log
import app.audio3.AudioRouteManager
import app.call.ui2.MainThreadRunner
import app.rtc3.SessionTask3
import app.rtc3.CallState2
import app.rtc3.ErrorReason
import app.rtc3.SessionCloser
import app.rtc5.RtcSession
import app.webrtc.capture.UserCallAction
import app.dispatch.TaskLambda
import io.flutter.plugin.common.BasicMessageChannel
import java.util.Objects

/** Turns a failure into the [code, message, details] list sent back as the reply. */
private fun wrapError(exception: Throwable): List<Any?> {
  // A ChannelError passes its own code, message and details through unchanged, so code that throws
  // it controls every field of the error reply.
  return if (exception is ChannelError) {
    listOf(exception.code, exception.message, exception.details)
  } else {
    // Any other throwable is described from its class. For IllegalStateException("x") the reply is
    // "IllegalStateException", then "java.lang.IllegalStateException: x", then the cause and the
    // full stack trace joined in one string.
    listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
  }
}

/**
 * Binds one operation to one channel. Because callId is fixed at construction, a handler instance
 * always runs the same branch. Each branch casts api to RtcSession inside its try, so a different
 * implementation comes back as an error reply.
 */
class CallApiHandler(private val api: RtcApis, private val callId : Int) : BasicMessageChannel.MessageHandler<Any?> {
  override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
      // Ids 0 through 8 each select their own operation, and any other id falls to the final
      // branch.
      when (callId) {

          0 -> {
              // Arguments arrive as a positional list, and only index 0 is read here; it must be a
              // Long user id, which is passed on as a string.
              val argsArray = message as List<Any?>
              val userIdArg = argsArray[0] as Long
              var wrapped: List<Any?>
              try {
                  val client = (api as RtcSession).engine
                  // With no engine the action is skipped, yet the reply still reports success; the
                  // same holds in the other branches that check the engine.
                  if (client != null) {
                      client.runOnMainThread(UserCallAction(2, client, userIdArg.toString(), true))
                  }
                  wrapped = listOf<Any?>(null)
              } catch (exception: Throwable) {
                  wrapped = wrapError(exception)
              }
              reply.reply(wrapped)
          }

          1 -> {
              val argsArray = message as List<Any?>
              val configureTokenArg = argsArray[0] as String
              var result: List<Any?>
              try {
                  (api as RtcSession).setSystemAudioManagement(configureTokenArg)
                  result = listOf<Any?>(null)
              } catch (throwable: Throwable) {
                  result = wrapError(throwable)
              }
              reply.reply(result)
          }

          2 -> {
              var result: List<Any?>
              try {
                  val rtc = api as RtcSession
                  MainThreadRunner.postReason("UU dispose")
                  rtc.leaveChannel()
                  result = listOf<Any?>(null)
              } catch (throwable: Throwable) {
                  result = wrapError(throwable)
              }
              reply.reply(result)
          }

          3 -> {
              val argsArray = message as List<Any?>
              val joinChannelArgArg = argsArray[0] as JoinChannelRequest2
              var result: List<Any?>
              try {
                  (api as RtcSession).joinChannel(joinChannelArgArg)
                  result = listOf<Any?>(null)
              } catch (throwable: Throwable) {
                  result = wrapError(throwable)
              }
              reply.reply(result)
          }

          4 -> {
              var wrapped: List<Any?>
              try {
                  val rtc = api as RtcSession
                  MainThreadRunner.postReason("已呼叫 UU 離開頻道")
                  // The session flags are reset here, on the thread that handles the message,
                  // before the leave task is handed to the engine.
                  rtc.joined = false
                  rtc.channelName = null
                  rtc.muted = false
                  rtc.autoPublish = false
                  // joinTimestamp is refreshed only when an engine exists; otherwise the earlier
                  // value is kept.
                  if (rtc.engine != null) {
                      rtc.joinTimestamp = SystemClock.elapsedRealtime()
                  }
                  val client = rtc.engine
                  if (client != null) {
                      client.runOnMainThread(SessionTask3(client, 2))
                  }
                  wrapped = listOf<Any?>(null)
              } catch (exception: Throwable) {
                  wrapped = wrapError(exception)
              }
              reply.reply(wrapped)
          }

          5 -> {
              val argsArray = message as List<Any?>
              val channelTokenArg = argsArray[0] as String
              var wrapped: List<Any?>
              try {
                  val rtc = api as RtcSession
                  // The fourth token part, when numeric, is passed along with the token.
                  val tokenParts = RtcSession.decodeToken(channelTokenArg)
                  // decodeToken may return null, and a fourth part such as "ab12" is not numeric;
                  // either case leaves tokenNumber null, and the task is still posted with the raw
                  // token. A part such as "1700" becomes 1700L.
                  val tokenPart = tokenParts?.get(3) as String?
                  val tokenNumber = tokenPart?.toLongOrNull()
                  val client = rtc.engine
                  if (client != null) {
                      client.runOnMainThread(TaskLambda(client, channelTokenArg, tokenNumber, 3))
                  }
                  wrapped = listOf<Any?>(null)
              } catch (exception: Throwable) {
                  wrapped = wrapError(exception)
              }
              reply.reply(wrapped)
          }

          6 -> {
              val argsArray = message as List<Any?>
              val enabledArg = argsArray[0] as Boolean
              var result: List<Any?>
              try {
                  val rtc = api as RtcSession
                  // autoPublish is stored even when there is no engine or controller. stopSession
                  // receives the inverse flag, so enabling passes false and disabling passes true.
                  rtc.autoPublish = enabledArg
                  val controller = rtc.engine?.stateHolder?.value
                  val outcome = if (controller != null) SessionCloser.stopSession(controller, !enabledArg) else null
                  if (outcome != null) {
                      val state = outcome.first as CallState2
                      if (state == CallState2.REJECTED) {
                          Objects.toString(outcome.second as ErrorReason)
                      } else {
                          Objects.toString(state)
                      }
                  }
                  result = listOf<Any?>(null)
              } catch (throwable: Throwable) {
                  result = wrapError(throwable)
              }
              reply.reply(result)
          }

          7 -> {
              val argsArray = message as List<Any?>
              val mutedArg = argsArray[0] as Boolean
              var result: List<Any?>
              try {
                  val rtc = api as RtcSession
                  // The new flag is written before updatePublishState is called, so that call runs
                  // after muted already holds the new value.
                  rtc.muted = mutedArg
                  rtc.updatePublishState()
                  result = listOf<Any?>(null)
              } catch (throwable: Throwable) {
                  result = wrapError(throwable)
              }
              reply.reply(result)
          }

          8 -> {
              val argsArray = message as List<Any?>
              val isSpeakerArg = argsArray[0] as Boolean
              var result: List<Any?>
              try {
                  val context = (api as RtcSession).appContext
                  // true selects "speaker" and false selects "earpiece". A new AudioRouteManager
                  // is created from the session's appContext on every message.
                  val route = if (isSpeakerArg) "speaker" else "earpiece"
                  AudioRouteManager.create(context).switchRoute(route)
                  result = listOf<Any?>(null)
              } catch (throwable: Throwable) {
                  result = wrapError(throwable)
              }
              reply.reply(result)
          }

          else -> {
              // Mirrors the id 0 branch, except that the last UserCallAction argument is false
              // instead of true.
              val argsArray = message as List<Any?>
              val userIdArg = argsArray[0] as Long
              var wrapped: List<Any?>
              try {
                  val client = (api as RtcSession).engine
                  if (client != null) {
                      client.runOnMainThread(UserCallAction(2, client, userIdArg.toString(), false))
                  }
                  wrapped = listOf<Any?>(null)
              } catch (exception: Throwable) {
                  wrapped = wrapError(exception)
              }
              reply.reply(wrapped)
          }
      }
  }
}
