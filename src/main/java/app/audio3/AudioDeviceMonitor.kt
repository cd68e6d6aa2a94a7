package app.audio3

import android.media.AudioDeviceInfo

/**
 * The device watch of an audio route owner ([app.audio.AudioDeviceDispatcher] mode 2): the
 * Bluetooth SCO and A2DP devices now present, by id, and the listener that hears
 * "newDeviceAvailable" and "oldDeviceUnavailable".
 */
class AudioDeviceMonitor {
    @JvmField
    var routeListener: ((String) -> Unit)? = null

    val bluetoothDevices = LinkedHashMap<Int, AudioDeviceInfo>()

    companion object {
        /** Adds [device] to the monitor's Bluetooth devices, or removes it when [added] is false. */
        @JvmStatic
        fun notifyDeviceChange(monitor: AudioDeviceMonitor, device: AudioDeviceInfo, added: Boolean) {
            synchronized(monitor.bluetoothDevices) {
                if (added) monitor.bluetoothDevices[device.id] = device else monitor.bluetoothDevices.remove(device.id)
            }
        }
    }
}
