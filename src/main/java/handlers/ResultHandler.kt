package handlers

/** Told when the work it handles results has finished. */
interface ResultHandler {
    fun finish()
}
