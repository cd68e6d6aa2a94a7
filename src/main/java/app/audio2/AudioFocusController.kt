/*
 * Requests exclusive audio focus for voice-communication speech from the platform audio manager,
 * and turns the platform's focus-change codes into FocusEvent values for a single callback. Each
 * call replaces the previous request: requestFocus first runs and clears the stored canceller,
 * then builds a new request and stores a canceller that abandons it. The canceller is a public
 * field, and FocusChangeCallback also clears and runs it. Focus changes are delivered on the main
 * looper through the handler built in init.
 */
package app.audio2

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

class AudioFocusController(context: Context) {
    /**
     * Nullable because getSystemService can return null. requestFocus asserts it is non-null and
     * throws if it is missing.
     */
    val audioManager: AudioManager?
    val handler: Handler
    /**
     * Abandons the most recent request, or is null when none is held. Every caller sets it to null
     * before running it, so each canceller fires at most once.
     */
    var focusCanceller: (() -> Unit)? = null

    init {
        val appContext = context.applicationContext
        audioManager = appContext.getSystemService(AudioManager::class.java)
        handler = Handler(Looper.getMainLooper())
    }

    fun requestFocus(listener: FocusChangeCallback): Boolean {
        // The old request is abandoned before a new one is built. Two requests from this
        // controller are therefore never held at the same time.
        focusCanceller?.let { cancel ->
            focusCanceller = null
            cancel()
        }
        // Translates platform focus changes into focus events for the callback.
        val changeListener = AudioManager.OnAudioFocusChangeListener { change ->
            when (change) {
                AudioManager.AUDIOFOCUS_GAIN -> listener(FocusEvent.GAINED)
                // Both transient losses, including the duckable one, map to TRANSIENT_LOSS. Any
                // code not listed here is ignored.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                -> listener(FocusEvent.TRANSIENT_LOSS)
                AudioManager.AUDIOFOCUS_LOSS -> listener(FocusEvent.PERMANENT_LOSS)
            }
        }
        // Throws if no audio manager was obtained. By this point the previous request has already
        // been abandoned.
        val manager = audioManager!!
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // Delayed gain is refused, so the request result is either granted or failed and is
            // never delayed.
            setAcceptsDelayedFocusGain(false)
            // The duck loss reaches the listener instead of being handled by the system's
            // automatic ducking, and it then maps to TRANSIENT_LOSS.
            setWillPauseWhenDucked(true)
            setOnAudioFocusChangeListener(changeListener, handler)
        }.build()
        // The canceller is stored before requestAudioFocus is called, so it is set even when the
        // request is not granted.
        focusCanceller = {
            manager.abandonAudioFocusRequest(request)
        }
        // Returns true only for AUDIOFOCUS_REQUEST_GRANTED. Any other result returns false and
        // leaves the canceller in place.
        return manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

}
