package unnamed

/** Audio settings of an [app.audio2.AudioSession]; with [useNativeAudio] off the session reports UNSUPPORTED. */
class AudioConfig(
    val useNativeAudio: Boolean,
)
