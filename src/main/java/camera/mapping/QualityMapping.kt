package camera.mapping

import androidx.camera.video.Quality
import camera.quality.CountdownConfig

/**
 * Maps a CameraX [Quality] to the camera's own quality. Qualities other than UHD, FHD and HD map
 * to SD.
 */
fun toCountdownConfig(quality: Quality): CountdownConfig = when (quality) {
    Quality.UHD -> CountdownConfig.UHD
    Quality.FHD -> CountdownConfig.FHD
    Quality.HD -> CountdownConfig.HD
    else -> CountdownConfig.SD
}

/** The CameraX [Quality] of a camera quality, the reverse of [toCountdownConfig]. */
fun toQuality(config: CountdownConfig): Quality = when (config) {
    CountdownConfig.UHD -> Quality.UHD
    CountdownConfig.FHD -> Quality.FHD
    CountdownConfig.HD -> Quality.HD
    CountdownConfig.SD -> Quality.SD
}
