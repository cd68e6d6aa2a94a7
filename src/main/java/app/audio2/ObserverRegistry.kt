/*
 * Holds route observers. On close it bumps the revision, pushes the new state to each observer and
 * clears them; a later close returns early once the state reports closed.
 */
package app.audio2

import java.util.concurrent.CopyOnWriteArrayList

class ObserverRegistry(
    control: AudioStateMachine,
    callback: DeviceCallback
) : AutoCloseable {
    private val observers = CopyOnWriteArrayList<AudioRouteListener>()
    @Volatile private var state = DesiredState(0L, 4)

    @Synchronized
    override fun close() {
        if (state.closed) return
        state = DesiredState(state.revision + 1L, 0)
        for (observer in observers) {
            observer.onStateChanged(state)
        }
        observers.clear()
    }
}
