package app.rtc3

import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.annotation.RequiresApi

/** Asks AudioRouteManager for a route refresh when the communication device changes (API 31+). */
@RequiresApi(31)
class CommunicationDeviceListener : AudioManager.OnCommunicationDeviceChangedListener {
    override fun onCommunicationDeviceChanged(device: AudioDeviceInfo?) {
        AudioRouteManager.requestRouteRefresh("communication_device_changed")
    }
}
