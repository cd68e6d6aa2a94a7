package media.output

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import androidx.media3.common.AudioAttributes
import androidx.media3.exoplayer.audio.AudioCapabilities
import app.support.AudioRouteConfig

/**
 * Stand-in for media3's AudioCapabilities.getCapabilities(context, intent, attributes, device),
 * which is package-private: the public form reads the same sticky HDMI plug broadcast itself.
 */
object AudioRouteFactory {
    @JvmStatic
    fun create(context: Context?, intent: Intent?, config: AudioRouteConfig?, device: AudioDeviceInfo?): AudioCapabilities =
        AudioCapabilities.getCapabilities(context!!, config?.attributes ?: AudioAttributes.DEFAULT, device)
}
