package audioevents

import android.os.Handler
import androidx.media3.exoplayer.audio.AudioRendererEventListener

/** Hands an audio renderer's events to its listener on [handler]; without a handler nothing is dispatched. */
class AudioEventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: AudioRendererEventListener?)
