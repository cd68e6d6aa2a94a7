/*
 * Observer that shows each new zoom ratio on the activity's zoom label.
 */
package camera.ui

import androidx.camera.core.ZoomState
import androidx.lifecycle.Observer
import com.example.camera_kit.camera.activities.CameraActivity
import java.text.DecimalFormat

class ZoomObserver(val activity: CameraActivity) : Observer<ZoomState> {
    override fun onChanged(zoomState: ZoomState) {
        // One decimal place, so a ratio of 2.0 shows as "2.0X".
        val formattedZoom = DecimalFormat("0.0").format(zoomState.zoomRatio)
        activity.tvZoom.setText(formattedZoom + "X")
    }
}
