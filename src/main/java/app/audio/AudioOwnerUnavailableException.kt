package app.audio

/**
 * Thrown when the shared audio owner gives no lease: another session holds it, so no audio device
 * module can be made for this one.
 */
class AudioOwnerUnavailableException : IllegalStateException("Audio owner unavailable: another session holds the audio lease")
