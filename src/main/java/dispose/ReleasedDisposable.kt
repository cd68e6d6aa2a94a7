package dispose

import app.rtc3.Disposable

/**
 * Handed out when the thing to subscribe to was already released: there is nothing to undo, so
 * dispose does nothing.
 */
class ReleasedDisposable(private val kind: Int) : Disposable {
    override fun dispose() = Unit
}
