package app.audio2

/** Per-session state slot of an [AudioSession]; the session only creates it. */
class StateHolder
