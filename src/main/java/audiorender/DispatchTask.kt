package audiorender

import audioevents.AudioEventDispatcher

/** One event of an audio renderer, run on its dispatcher's handler. Kind 8: an audio sink error, [argument], goes to the listener. */
class DispatchTask(private val dispatcher: AudioEventDispatcher, private val argument: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            8 -> dispatcher.listener?.onAudioSinkError(argument as Exception)
        }
    }
}
