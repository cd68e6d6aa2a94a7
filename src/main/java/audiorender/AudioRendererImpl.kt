package audiorender

import audioevents.AudioEventDispatcher

/** An audio renderer's state (media3's MediaCodecAudioRenderer): the dispatcher of its events. */
class AudioRendererImpl(@JvmField val eventDispatcher: AudioEventDispatcher)
