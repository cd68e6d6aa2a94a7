package app.events

/** Holds the emitter that update events go out through. */
interface MediaHolder {
    val emitter: Emitter

    interface Emitter {
        fun emit(target: Any?, event: String, arg1: Any?, arg2: Any?, flags: Int)
    }
}
