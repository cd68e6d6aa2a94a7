package camera

import android.view.Display
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.FocusMeteringAction
import render.DelayedHideTask

/**
 * Listener for tap to focus
 */
class TapToFocusListener(
    private val controller: CameraController
) : GestureDetector.SimpleOnGestureListener() {

    override fun onDown(event: MotionEvent): Boolean {
        return super.onDown(event)
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {

        // Without a bound camera the tap is not consumed, and the focus ring stays as it was.
        val camera = controller.camera ?: return false
        val cameraInfo = camera.cameraInfo ?: return false


        // Get the MeteringPointFactory
        val display = controller.displayManager.getDisplay(Display.DEFAULT_DISPLAY)
        val pf = DisplayOrientedMeteringPointFactory(
            display,
            cameraInfo,
            controller.previewView.width.toFloat(),
            controller.previewView.height.toFloat()
        )

        // Create a MeteringPoint from the tap coordinates
        val point1 = pf.createPoint(event.x, event.y, 0.16666667f)
        // Point sizes are fractions of the preview size. Autofocus uses a sixth and exposure a
        // quarter, both centred on the same tap.
        val point2 = pf.createPoint(event.x, event.y, 0.25f)

        // Create a MeteringAction from the MeteringPoint, you can configure it to specify the metering mode
        val action = FocusMeteringAction.Builder(point1, FocusMeteringAction.FLAG_AF)
            .addPoint(point2, FocusMeteringAction.FLAG_AE)
            // focus and metering are not cancelled automatically
            .disableAutoCancel()
            .build()

        // Trigger the focus and metering. The method returns a ListenableFuture since the operation
        // is asynchronous. You can use it get notified when the focus is successful or if it fails.
        controller.camera?.cameraControl?.startFocusAndMetering(action)



        // Raw screen coordinates of the tap
        val rawX = event.rawX
        val rawY = event.rawY

        // Show the focus ring at the tap location
        controller.activity.mFocusCircleView.apply {
            // The ring is drawn at raw screen coordinates, while metering uses coordinates
            // relative to the preview view.
            centerX = rawX
            centerY = rawY
            isVisible = true
            invalidate()
            // Clears the hide timer from an earlier tap so it cannot hide this ring early.
            focusHandler.removeCallbacksAndMessages(null)
            focusHandler.postDelayed(DelayedHideTask(this, 10), delayMillis)
        }

        return true
    }
}
