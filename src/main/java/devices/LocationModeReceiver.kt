/*
 * Pushes the current location-enabled state into an RxJava emitter each time a location mode
 * broadcast arrives.
 */
package devices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.bridge2.DelegatingAdapter
import io.reactivex.ObservableEmitter
import locationmode.LocationModeSource

/** Emits the location-enabled state again on every location mode change broadcast. */
class LocationModeReceiver(
    private val adapter: DelegatingAdapter,
    private val emitter: ObservableEmitter<Any>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The state is read anew through the adapter's delegate, not taken from the intent.
        emitter.onNext((adapter.delegate as LocationModeSource).locationStatus.isEnabled())
    }
}
