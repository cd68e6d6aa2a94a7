/*
 * Probes the back and front cameras once for the video qualities they support and picks one for a
 * camera. bindCameras fills selectorVideoQualities, and selectQuality reads it together with the
 * index stored in cameraStore. bindCameras must run first: on an empty list, selectQuality always
 * returns CountdownConfig.HD.
 */
package camera.selection

import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import app.tagged.TaggedDelegate
import app.util.coroutines.MathUtil
import camera.mapping.toCountdownConfig
import camera.quality.CameraSelectorVideoQualities
import camera.quality.CountdownConfig
import com.example.camera_kit.camera.activities.CameraActivity

class CameraSelectionManager(val activity: CameraActivity) {

    val selectorVideoQualities = mutableListOf<CameraSelectorVideoQualities>()
    // persistence helper – create once, reuse
    val cameraStore       = TaggedDelegate(MathUtil.getPreferenceStore(activity), 12)

    fun bindCameras(cameraProvider: ProcessCameraProvider) {

        // Probing happens only while the list is empty, so later calls add no duplicates.
        if (selectorVideoQualities.isEmpty()) {
            // Bind each camera
            for (selector in selectors) {
                // Unbinding before each bind keeps at most one camera bound; the last camera found
                // stays bound after the loop.
                cameraProvider.unbindAll()
                try {
                    // A missing camera is skipped and gets no entry.
                    if (cameraProvider.hasCamera(selector)) {
                        val camera = cameraProvider.bindToLifecycle(activity, selector)
                        // Keeps only the four qualities in the companion list, in the order the
                        // camera reports them.
                        val qualities = QualitySelector.getSupportedQualities(
                            camera.cameraInfo
                        ).filter { CameraSelectionManager.qualities.contains(it) }
                        selectorVideoQualities.add(
                            CameraSelectorVideoQualities(
                                selector,
                                qualities.mapTo(ArrayList()) { toCountdownConfig(it) }
                            )
                        )
                    }
                } catch (e: Exception) {
                    // A failure is shown as a toast, and the loop goes on to the next selector.
                    Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * For example, with three supported qualities, a stored index of 1 returns the second after
     * sorting, -1 returns the first, and 5 returns HD.
     */
    fun selectQuality(cameraSelector: CameraSelector): CountdownConfig {

        // 1.  Stored quality index for this facing.
        val forFrontCamera = cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA
        val storedIdx = cameraStore.getResolutionIndex(false, forFrontCamera)
        // A negative stored index means the first sorted quality.
        val desiredIdx = if (storedIdx >= 0) storedIdx else 0

        // 2.  Supported qualities of this selector, sorted.
        val qualities = selectorVideoQualities
            .filter { it.camSelector == cameraSelector }
            .flatMap { it.qualities }
            .sortedWith(QualityOrderComparator(2))


        return if (desiredIdx in qualities.indices)
            qualities[desiredIdx] as CountdownConfig
        else
        // fall back to HD if the stored index is out of range
            CountdownConfig.HD
    }

    companion object {
        /** Qualities taken into account, highest first. */
        val qualities = listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD)

        /** Cameras probed for their supported qualities. */
        val selectors = arrayOf(
            CameraSelector.DEFAULT_BACK_CAMERA,
            CameraSelector.DEFAULT_FRONT_CAMERA
        )
    }
}
