package callbacks

/** What a call's external video bridge runs when its capturer is disposed (ActionCallback kind 1). */
fun interface ReleaseHook {
    fun invoke()
}
