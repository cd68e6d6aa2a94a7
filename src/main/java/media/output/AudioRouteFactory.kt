package media.output

import android.content.Context
import android.media.AudioDeviceInfo
import androidx.media3.common.AudioAttributes
import androidx.media3.exoplayer.audio.AudioCapabilities

/** Builds the output capabilities of a route: media3's own computation. */
object AudioRouteFactory {
    @JvmStatic
    fun create(context: Context, config: AudioAttributes, deviceInfo: AudioDeviceInfo?): AudioCapabilities =
        AudioCapabilities.getCapabilities(context, config, deviceInfo)
}
