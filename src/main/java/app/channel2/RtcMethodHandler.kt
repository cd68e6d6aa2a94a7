/*
 * Bridges calls arriving over a Flutter BasicMessageChannel to an AgoraController and its
 * RtcEngine. The handler's methodId selects one operation, and onMessage reads positional
 * arguments from the incoming list, runs that operation and sends exactly one reply. A success
 * reply is a one-element list, and a failure reply is a three-element list of code, message and
 * details. All branches share the controller's engine field: the initEngine branch is meant to set
 * it, and the destroy branch clears it to null.
 */
package app.channel2

import agora.engine.AgoraController
import android.util.Log
import app.audio3.AudioRouteManager
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcEngine
import io.flutter.plugin.common.BasicMessageChannel

/**
 * Each instance serves exactly one operation, fixed by methodId at construction, so the host is
 * expected to register one handler per channel. The owner is cast to AgoraController on every
 * call; if it is any other RtcApiHolder, that cast throws inside the try and the caller gets a
 * ClassCastException error reply.
 */
class RtcMethodHandler(
  val owner: RtcApiHolder,
  val methodId: Int
) : BasicMessageChannel.MessageHandler<Any?> {

  /**
   * Argument casts run before each try, so a message of the wrong shape throws out of onMessage
   * instead of becoming an error reply. Only failures inside the try are encoded as a list.
   */
  override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
    when (methodId) {
      0 -> {
        val wrapped: List<Any?> = try {
          (owner as AgoraController).leaveChannel()
          // A successful call with no result replies with a single null element, and the
          // one-element size separates it from the three-element error form.
          listOf(null)
        } catch (e: Throwable) {
          // Errors reply as a three-element list [code, message, details]. A ChannelError supplies
          // its own fields; any other Throwable reports its class name, its text and its cause
          // with the stack trace.
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        // Every branch calls reply exactly once, on success and on failure alike; skipping it
        // would leave the Dart caller waiting.
        reply.reply(wrapped)
      }
      1 -> {
        val args = message as List<Any?>
        val token = args[0] as String
        val wrapped: List<Any?> = try {
          (owner as AgoraController).engine?.renewToken(token)
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      2 -> {
        val args = message as List<Any?>
        // Muting is passed straight through, so true stops publishing local audio and false
        // resumes it, and the engine's return code is not checked.
        val muted = args[0] as Boolean
        val wrapped: List<Any?> = try {
          (owner as AgoraController).engine?.muteLocalAudioStream(muted)
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      3 -> {
        val args = message as List<Any?>
        val muted = args[0] as Boolean
        val wrapped: List<Any?> = try {
          (owner as AgoraController).engine?.muteLocalVideoStream(muted)
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      4 -> {
        val args = message as List<Any?>
        val useSpeaker = args[0] as Boolean
        val wrapped: List<Any?> = try {
          // A new AudioRouteManager is created from the controller's context on every call, so no
          // route state is kept in this handler between messages.
          val context = (owner as AgoraController).context
          // The flag maps to exactly two route names: true gives speaker and false gives earpiece.
          val route = if (useSpeaker) "speaker" else "earpiece"
          AudioRouteManager.create(context).switchRoute(route)
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      5 -> {
        val args = message as List<Any?>
        val uid = args[0] as Long
        val wrapped: List<Any?> = try {
          (owner as AgoraController).engine?.muteRemoteVideoStream(uid.toInt(), false)
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      6 -> {
        val args = message as List<Any?>
        val uid = args[0] as Long
        val wrapped: List<Any?> = try {
          (owner as AgoraController).engine?.muteRemoteVideoStream(uid.toInt(), true)
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      7 -> {
        val args = message as List<Any?>
        val appId = args[0] as String
        val wrapped: List<Any?> = try {
          (owner as AgoraController).initEngine(appId)
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      8 -> {
        val args = message as List<Any?>
        val enabled = args[0] as Boolean
        // The boolean selects between the engine's enable and disable simulcast modes, so true
        // makes local video publish a low-quality stream as well.
        val wrapped: List<Any?> = try {
          (owner as AgoraController).engine?.setDualStreamMode(
            if (enabled) Constants.SimulcastStreamMode.ENABLE_SIMULCAST_STREAM
            else Constants.SimulcastStreamMode.DISABLE_SIMULCAST_STREAM
          )
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      9 -> {
        val args = message as List<Any?>
        val uid = args[0] as Long
        // The when below names all three SignalKind values, so adding a fourth constant stops this
        // mapping from compiling until it is given a stream type.
        val streamType = args[1] as SignalKind
        val wrapped: List<Any?> = try {
          val controller = owner as AgoraController
          // Only the second stream type selects the low stream; the others use the high one.
          val type = when (streamType) {
            SignalKind.STREAM0 -> Constants.VIDEO_STREAM_HIGH
            SignalKind.STREAM1 -> Constants.VIDEO_STREAM_LOW
            SignalKind.STREAM2 -> Constants.VIDEO_STREAM_HIGH
          }
          // Same 32-bit narrowing of the uid as the mute branches; a null engine silently skips
          // the call.
          controller.engine?.setRemoteVideoStreamType(uid.toInt(), type)
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      10 -> {
        val args = message as List<Any?>
        val enabled = args[0] as Boolean
        // The second flag is passed as the texture option, while the source type is always
        // VIDEO_FRAME whatever the caller sends.
        val useTexture = args[1] as Boolean
        val wrapped: List<Any?> = try {
          (owner as AgoraController).engine?.setExternalVideoSource(
            enabled,
            useTexture,
            Constants.ExternalVideoSourceType.VIDEO_FRAME
          )
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      11 -> {
        val args = message as List<Any?>
        // The frame is accepted but not forwarded to the engine.
        val frame = args[0] as ExternalVideoFrame
        val wrapped: List<Any?> = try {
          // The bare cast still checks the owner's type, so a wrong owner produces an error reply
          // even though nothing else runs.
          owner as AgoraController
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      12 -> {
        val wrapped: List<Any?> = try {
          // The reply is always the fixed value 0L, whatever the engine's state.
          listOf(0L)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      13 -> {
        val args = message as List<Any?>
        val uid = args[0] as Long
        val wrapped: List<Any?> = try {
          // The uid is read from the message but does not affect the result: every uid gets 0L.
          listOf(0L)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      14 -> {
        val wrapped: List<Any?> = try {
          val controller = owner as AgoraController
          // The engine is destroyed before the field is cleared, so the other branches' safe calls
          // see null afterwards and do nothing until initEngine runs again.
          RtcEngine.destroy()
          controller.engine = null
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
      else -> {
        // Every methodId outside 0 to 14, such as 15 or -1, lands here and treats the first
        // argument as a JoinChannelRequest.
        val args = message as List<Any?>
        val request = args[0] as JoinChannelRequest
        val wrapped: List<Any?> = try {
          (owner as AgoraController).joinChannel(request)
          listOf(null)
        } catch (e: Throwable) {
          when (e) {
            is ChannelError -> listOf(e.code, e.message, e.details)
            else -> listOf(
              e.javaClass.simpleName,
              e.toString(),
              "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
          }
        }
        reply.reply(wrapped)
      }
    }
  }
}
