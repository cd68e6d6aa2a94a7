/*
 * Builds an AudioBinding from a fresh mixer and device module and registers it with the lease
 * owner's registry. It then moves the binding's sync channel from the driver's draining set back
 * into the active set and wakes the driver. On any failure it closes the mixer, releases the
 * module and closes the lease, then rethrows the original error. If a cleanup step itself throws,
 * the remaining steps still run and that cleanup error propagates instead.
 */
package app.audio2

import android.content.Context
import app.media3.DispatchAdapter
import org.webrtc.SellyAudioMixer
import org.webrtc.audio.SellyAudioDeviceModule

internal object AudioBindingFactory {
    fun create(
        context: Context,
        lease: ScopedLease,
        deliveryDriver: ExternalAudioSink
    ): AudioBinding {
        var mixer: SellyAudioMixer? = null
        var module: SellyAudioDeviceModule? = null
        return try {
            mixer = SellyAudioMixer()
            module = SellyAudioDeviceModule(context)
            // The origin observer is installed only when the observation bridge version is 1.
            if (SellyAudioMixer.getObservationBridgeVersion() == 1) {
                module.setCaptureOriginObserver(DispatchAdapter(mixer, 12))
            }
            val binding =
                AudioBinding(lease, context.applicationContext, module, mixer, deliveryDriver)
            lease.owner.registry.attachBackend(binding)
            // Move the binding's sync channel back into the driver's active set.
            val channel = binding.sync
            ExternalAudioDelivery.sinks.remove(channel)
            ExternalAudioDelivery.listeners.add(channel)
            deliveryDriver.ensureDeliveryThread()
            binding
        } catch (t: Throwable) {
            try {
                mixer?.close()
            } catch (cleanup: Throwable) {
                try {
                    module?.release()
                } catch (moduleCleanup: Throwable) {
                    lease.close()
                    throw moduleCleanup
                }

                lease.close()
                throw cleanup
            }

            try {
                module?.release()
            } catch (moduleCleanup: Throwable) {
                lease.close()
                throw moduleCleanup
            }

            lease.close()
            throw t
        }
    }
}
