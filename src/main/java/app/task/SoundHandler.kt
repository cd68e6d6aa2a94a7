/*
 * Answers the tone method channel. play picks a SoundPool player from SoundPlayers by the current
 * audio mode, creating it on first use, then loads and caches the tone's sound id and either plays
 * the tone or queues it until loading finishes. stop silences a tone on both players, and release
 * frees both. Players, id maps and pending tones live in SoundPlayers and its player objects, so
 * every instance shares them. The same class also acts as a window insets listener and, depending
 * on kind, as a media3 listener event.
 */
package app.task

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.metrics.LogSessionId
import android.os.SystemClock
import android.view.View
import android.window.OnBackInvokedDispatcher
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.analytics.AnalyticsListener
import app.media3.SoundPlayers
import app.media3.SoundPoolManager
import app.media3.Tone
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Objects

/**
 * Callback selected by [kind]; also serves the tone method channel.
 */
class SoundHandler(val kind: Int) : androidx.media3.common.util.ListenerSet.Event<Any?>, OnApplyWindowInsetsListener,
        MethodChannel.MethodCallHandler {

    // The roles a(kn.b_2), accept(IOException rethrow), apply_2(z3.i_2) and the g4 extractors
    // factory d() were lambdas of libraries merged in by the minifier; the served libraries run them.

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // The left, top and right padding come from the requested insets, and the bottom padding
        // is set to 0. The insets are returned unchanged rather than consumed.
        val bars = insets.getInsets(519)
        view.setPaddingRelative(bars.left, bars.top, bars.right, 0)
        return insets
    }

    override fun invoke(o: Any) {
        when (kind) {
            // Listener callbacks with no effect beyond the receiver check.
            in 0..13 -> (o as AnalyticsListener).javaClass
            // 21-24 and the rest were DefaultAudioSink's private callbacks (k3.a0_2, k3.z) reading its private
            // fields; the served media3 DefaultAudioSink runs them itself.
            else -> Unit
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Objects.toString(call.arguments)
        when (call.method) {
            "play" -> {
                // play and stop both look the tone up by name; when no tone matches, they answer
                // INVALID_ARGS with the raw argument in the message.
                val toneName = call.argument<String>("tone")
                val tone = Tone.findByName(toneName)
                if (tone != null) {
                    playTone(tone, result)
                } else {
                    result.error("INVALID_ARGS", "unknown tone: ${call.argument<Any>("tone")}", null)
                }
            }
            "stop" -> {
                val toneName = call.argument<String>("tone")
                val tone = Tone.findByName(toneName)
                if (tone != null) {
                    stopTone(tone)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGS", "unknown tone: ${call.argument<Any>("tone")}", null)
                }
            }
            "release" -> {
                releaseAll()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun playTone(tone: Tone, result: MethodChannel.Result) {
        // result receives -1 when no player or sound id is available, and 0 when the tone is
        // queued because its sound has not finished loading. Otherwise it receives the stream id
        // returned by play.
        var player: SoundPoolManager? = null
        var baseStreamId = 0
        val context = SoundPlayers.appContext
        if (context != null) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val mode = audioManager.mode
            // MODE_IN_CALL and MODE_IN_COMMUNICATION both use the call player with voice-call
            // attributes; any other mode uses the media player.
            val isInCall = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
            // Audio Debug Information
            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            audioManager.isSpeakerphoneOn
            audioManager.isBluetoothScoOn
            audioManager.isWiredHeadsetOn
            if (isInCall) {
                // Each player is created once and kept in SoundPlayers until releaseAll clears it.
                player = SoundPlayers.callPlayer
                if (player == null) {
                    val callAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                        .build()
                    player = SoundPlayers.createPlayer("通话串流", callAttributes)
                    SoundPlayers.callPlayer = player
                }
            } else {
                player = SoundPlayers.mediaPlayer
                if (player == null) {
                    val mediaAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build()
                    player = SoundPlayers.createPlayer("媒体串流", mediaAttributes)
                    SoundPlayers.mediaPlayer = player
                }
            }
        }

        val sp = player
        if (sp != null) {
            val pool = sp.soundPool
            val ids = sp.soundIds

            // Try to get or load sound ID
            val cachedId = ids[tone] as Int?
            val soundId: Int
            if (cachedId != null) {
                soundId = cachedId
            } else {
                val appCtx = SoundPlayers.appContext
                if (appCtx != null) {
                    val resId = appCtx.resources.getIdentifier(tone.resourceName, "raw", appCtx.packageName)
                    if (resId != 0) {
                        val loadedId = pool.load(appCtx, resId, 1)
                        if (loadedId > 0) {
                            ids[tone] = loadedId
                            soundId = loadedId
                        } else {
                            soundId = -1
                        }
                    } else {
                        soundId = -1
                    }
                } else {
                    soundId = -1
                }
            }

            if (soundId > 0) {
                // A sound whose load has not completed is queued in pendingTones instead of
                // played, and baseStreamId stays 0.
                if (!sp.loadedSoundIds.contains(soundId)) {
                    sp.pendingTones.add(tone)
                } else {
                    // Play sound
                    val volume = tone.volume
                    // Both the left and right volume are tone.volume, with priority 1 and rate 1.
                    // The stream id is kept per tone so that stopTone can stop it later.
                    baseStreamId = pool.play(soundId, volume, volume, 1, tone.loop, 1f)
                    sp.streamIds[tone] = baseStreamId
                }
            } else {
                baseStreamId = -1
            }
        } else {
            baseStreamId = -1
        }

        result.success(baseStreamId)
    }

    private fun stopTone(tone: Tone) {
        // The tone is stopped on both players, because it may have started on either one depending
        // on the audio mode at play time.
        val playersToStop = arrayOf(SoundPlayers.callPlayer, SoundPlayers.mediaPlayer)
        for (player in playersToStop) {
            if (player == null) continue
            player.pendingTones.remove(tone)
            // A tone with no stored stream id skips to the next player, and only positive ids are
            // passed to stop. The tone is also dropped from pendingTones either way.
            val streamId = player.streamIds.remove(tone) as Int? ?: continue
            if (streamId > 0) {
                player.soundPool.stop(streamId)
            }
        }
    }

    private fun releaseAll() {
        // Each pool is released before its reference is cleared, so the next play builds fresh
        // players through createPlayer.
        SoundPlayers.callPlayer?.soundPool?.release()
        SoundPlayers.mediaPlayer?.soundPool?.release()
        SoundPlayers.callPlayer = null
        SoundPlayers.mediaPlayer = null
    }

    companion object {
        @JvmStatic
        fun logSessionIdNone(): LogSessionId {
            return LogSessionId.LOG_SESSION_ID_NONE
        }

        @JvmStatic
        fun toOnBackInvokedDispatcher(obj: Any?): OnBackInvokedDispatcher {
            // Any object that is not an OnBackInvokedDispatcher throws ClassCastException, and
            // null throws NullPointerException.
            return obj as OnBackInvokedDispatcher
        }
    }
}
