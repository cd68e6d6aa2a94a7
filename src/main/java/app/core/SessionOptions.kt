package app.core

/** Options handed to an [app.audio2.AudioSession] when it is built; no option is read yet. */
class SessionOptions
