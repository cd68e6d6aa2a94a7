package app.audio2

/** Monitor object of one [UserSession]; work on the session holds it, and close waits for it. */
class SessionLock
