package app.rtc3

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

/** Asks AudioRouteManager for a route refresh whenever an audio device is plugged in or removed. */
class AudioDeviceChangeCallback : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
        AudioRouteManager.requestRouteRefresh("audio_devices_added")
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
        AudioRouteManager.requestRouteRefresh("audio_devices_removed")
    }
}
