package app.audio

/**
 * Where [AudioDeviceDispatcher] mode 0 reports device changes: the event name
 * ("onAudioDevicesAdded" or "onAudioDevicesRemoved") and one description map a device.
 */
interface DeviceEventSink {
    fun dispatchEvent(event: String, devices: List<Map<String, Any?>>)
}
