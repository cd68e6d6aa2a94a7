package media.output

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import androidx.media3.common.AudioAttributes
import androidx.media3.exoplayer.audio.AudioCapabilities
import app.support.AudioRouteConfig

/**
 * Builds the output capabilities of a route: media3's own computation. The four-argument form stands
 * for media3's package-private AudioCapabilities.getCapabilities(context, intent, attributes, device);
 * the public form reads the same sticky HDMI plug broadcast itself.
 */
object AudioRouteFactory {
    @JvmStatic
    fun create(context: Context, config: AudioAttributes, deviceInfo: AudioDeviceInfo?): AudioCapabilities =
        AudioCapabilities.getCapabilities(context, config, deviceInfo)

    @JvmStatic
    fun create(context: Context?, intent: Intent?, config: AudioRouteConfig?, device: AudioDeviceInfo?): AudioCapabilities =
        AudioCapabilities.getCapabilities(context!!, config?.attributes ?: AudioAttributes.DEFAULT, device)
}
