package providers

import androidx.camera.lifecycle.ProcessCameraProvider
import app.call.ui.CameraController
import com.google.common.util.concurrent.ListenableFuture

/**
 * Runs when ProcessCameraProvider.getInstance completes. kind 6 hands the provider to the call
 * screen's CameraController, marks it ready to bind and binds at once when everything else is
 * ready too. A failed future leaves the controller without a provider, so nothing binds.
 */
class ProviderReadyTask(
    @JvmField val kind: Int,
    @JvmField val target: Any,
    @JvmField val future: ListenableFuture<ProcessCameraProvider>,
) : Runnable {

    override fun run() {
        val controller = target as CameraController
        val provider = try {
            future.get()
        } catch (e: Exception) {
            return
        }
        controller.cameraProvider = provider
        controller.bindReady = true
        if (controller.canBind()) {
            controller.bindCamera()
        }
    }
}
