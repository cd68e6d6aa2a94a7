package app.task

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.metrics.LogSessionId
import android.os.SystemClock
import android.view.View
import android.window.OnBackInvokedDispatcher
import app.media3.SoundPlayers
import app.media3.SoundPoolManager
import app.media3.Tone
import com.yalantis.ucrop.UCropActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.Objects

/**
 * Callback selected by [kind]; also serves the tone method channel.
 */
class SoundHandler(val kind: Int) : androidx.media3.common.util.ListenerSet.Event<Any?>, i1.w_2, `in`.a_2, `in`.b_2, ae.g_2, g4.t_2,
        MethodChannel.MethodCallHandler {

    override fun a(source: kn.b_2): Any? {
        return kn.a_2.a
    }

    override fun accept(o: Any?) {
        // The argument is rethrown as-is, and anything that is not an IOException fails the cast.
        throw o as IOException
    }

    override fun apply_2(o: Any?): Any? {
        return be.i0_2.v((o as z3.i_2).a)
    }

    override fun c(view: View, insets: i1.b2_2): i1.b2_2 {
        val format = UCropActivity.D
        // Left, top and right padding come from the 519 insets, and bottom is forced to zero. The
        // insets are returned unconsumed.
        val bars = insets.a.h(519)
        view.setPaddingRelative(bars.a, bars.b, bars.c, 0)
        return insets
    }

    override fun d(): Array<g4.q_2> {
        return arrayOf<g4.q_2>(l4.c_2())
    }

    override fun invoke(o: Any) {
        when (kind) {
            // Listener callbacks with no effect beyond the receiver check.
            in 0..13 -> (o as j3.b_2).javaClass
            21 -> {
                val callback = o as k3.a0_2
                val sink = callback.b
                // Only the callback still registered as sink.j reports, so a stale callback is
                // ignored.
                if (callback == sink.j && sink.n != null) {
                    val configuration = sink.p
                    val frameSize = configuration.d
                    val bufferDurationUs: Long
                    // A frame size of -1 skips the calculation and uses the fixed value below.
                    if (frameSize != -1) {
                        // For example, a 4096-byte buffer with frameSize 4 gives 1024 frames,
                        // which are passed to T with the track's sample rate.
                        val frames = (configuration.e.f / frameSize).toLong()
                        val track = sink.t
                        bufferDurationUs = e3.i0_2.T(track.a.sampleRate, frames)
                    } else {
                        bufferDurationUs = -9223372036854775807L
                    }
                    val elapsedSinceFeed = SystemClock.elapsedRealtime() - sink.W
                    val listener = sink.n
                    val bufferSize = sink.p.e.f
                    val bufferDurationMs = e3.i0_2.a0(bufferDurationUs)
                    val dispatcher = (listener.a as k3.h0_2).d1
                    val handler = dispatcher.a
                    handler?.post(k3.n_2(dispatcher, bufferSize, bufferDurationMs, elapsedSinceFeed))
                }
            }
            22 -> {
                val callback = o as k3.a0_2
                // c0 is decremented whether or not a listener is set.
                k3.f0.c0.getAndDecrement()
                val listener = callback.b.n
                if (listener != null) {
                    val error = k3.g0_2()
                    val dispatcher = (listener.a as k3.h0_2).d1
                    val handler = dispatcher.a
                    handler?.post(k3.n_2(dispatcher, error, 3))
                }
            }
            23 -> {
                val callback = o as k3.a0_2
                val sink = callback.b
                if (callback == sink.j) {
                    val listener = sink.n
                    if (listener != null && sink.O) {
                        (listener.a as k3.h0_2).I?.a()
                    }
                }
            }
            24 -> {
                val callback = o as k3.a0_2
                val sink = callback.b
                if (callback == sink.j) {
                    sink.N = true
                }
            }
            else -> {
                val listener = (o as k3.z).a.n
                if (listener != null) {
                    val renderer: i3.b_2 = listener.a as k3.h0_2
                    // r is read under renderer.a and the selector is locked afterwards, so the two
                    // locks are never held together.
                    val capabilitiesListener = synchronized(renderer.a) { renderer.r }
                    if (capabilitiesListener != null) {
                        val selector = capabilitiesListener as b4.s_2
                        synchronized(selector.c) {
                            selector.f.javaClass
                        }
                    }
                }
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Objects.toString(call.arguments)
        when (call.method) {
            "play" -> {
                val toneName = call.argument<String>("tone")
                // A missing or unknown tone name is answered with INVALID_ARGS.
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
                    // Success is sent even when nothing was playing.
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

    /**
     * The reply is the id returned by SoundPool.play. It is 0 while the sound is still loading and
     * -1 when no player or sound is available.
     */
    private fun playTone(tone: Tone, result: MethodChannel.Result) {
        var player: SoundPlayers? = null
        var baseStreamId = 0
        val context = SoundPoolManager.appContext
        if (context != null) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val mode = audioManager.mode
            // MODE_IN_CALL and MODE_IN_COMMUNICATION both use the voice-call player, and every
            // other mode uses the media player.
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
                // Each player is created once and cached until releaseAll clears it.
                player = SoundPoolManager.callPlayer
                if (player == null) {
                    val callAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                        .build()
                    player = SoundPoolManager.createPlayer("通话串流", callAttributes)
                    SoundPoolManager.callPlayer = player
                }
            } else {
                player = SoundPoolManager.mediaPlayer
                if (player == null) {
                    val mediaAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build()
                    player = SoundPoolManager.createPlayer("媒体串流", mediaAttributes)
                    SoundPoolManager.mediaPlayer = player
                }
            }
        }

        // player stays null when appContext is null, and the reply is then -1.
        val sp = player
        if (sp != null) {
            val pool = sp.soundPool
            val ids = sp.soundIds

            // Try to get or load sound ID
            val cachedId = ids[tone] as Int?
            val soundId: Int
            // A new id is cached only when load returns a positive id. A failed load is retried on
            // the next play.
            if (cachedId != null) {
                soundId = cachedId
            } else {
                val appCtx = SoundPoolManager.appContext
                if (appCtx != null) {
                    // getIdentifier returns 0 when no raw resource has this name.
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
                // SoundPool loads asynchronously. Until the id appears in loadedSoundIds, the tone
                // is queued in pendingTones and the reply stays 0.
                if (!sp.loadedSoundIds.contains(soundId)) {
                    sp.pendingTones.add(tone)
                } else {
                    // Play sound
                    val volume = tone.volume
                    // Left and right volume are equal, priority is 1 and the rate is normal.
                    // tone.loop is the SoundPool loop count, where -1 loops forever.
                    baseStreamId = pool.play(soundId, volume, volume, 1, tone.loop, 1f)
                    // A replay of the same tone overwrites the stored stream id.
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
        // Both players are checked because either may have played the tone. The pending entry is
        // dropped so a queued tone is forgotten.
        val playersToStop = arrayOf(SoundPoolManager.callPlayer, SoundPoolManager.mediaPlayer)
        for (player in playersToStop) {
            if (player == null) continue
            player.pendingTones.remove(tone)
            val streamId = player.streamIds.remove(tone) as Int? ?: continue
            // play returns 0 on failure, so only positive ids are stopped.
            if (streamId > 0) {
                player.soundPool.stop(streamId)
            }
        }
    }

    private fun releaseAll() {
        // A released pool cannot be reused, so both references are cleared. The next play builds
        // fresh players with empty id caches.
        SoundPoolManager.callPlayer?.soundPool?.release()
        SoundPoolManager.mediaPlayer?.soundPool?.release()
        SoundPoolManager.callPlayer = null
        SoundPoolManager.mediaPlayer = null
    }

    companion object {
        @JvmStatic
        fun logSessionIdNone(): LogSessionId {
            return LogSessionId.LOG_SESSION_ID_NONE
        }

        @JvmStatic
        fun toOnBackInvokedDispatcher(obj: Any?): OnBackInvokedDispatcher {
            // Any other object throws ClassCastException.
            return obj as OnBackInvokedDispatcher
        }
    }
}
