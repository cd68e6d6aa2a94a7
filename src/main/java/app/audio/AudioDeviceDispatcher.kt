/*
 * Receives Android audio-device added and removed callbacks and forwards them to one of three
 * receivers chosen by mode. Mode 0 turns each device into a description with MediaUtils and passes
 * the list, tagged with the callback name, to a DeviceEventSink. Mode 1 rebuilds the route from
 * the handler's context, config and stored deviceInfo. Any other mode notifies an
 * AudioDeviceMonitor for each device of type 7 or 8, then fires its routeListener once if any
 * device in the batch has type 1 to 4, 7, 8 or 22. Both callbacks share this layout and differ
 * only in the added or removed flag and the event string.
 */
package app.audio

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import app.audio3.AudioDeviceMonitor
import app.codec.ArrayContainsUtil
import app.media.util.MediaUtils
import app.route.AudioRouteHandler
import app.rtc4.ValueMapper
import app.util.coroutines.AudioDebugConfig
import media.output.AudioRouteFactory

// mode picks how target is treated: 0 = DeviceEventSink, 1 = AudioRouteHandler, otherwise AudioDeviceMonitor
class AudioDeviceDispatcher(val target: Any, val mode: Int) : AudioDeviceCallback() {
    /**
     * In mode 1 the contents of addedDevices are never read; the route is rebuilt from the
     * handler's stored deviceInfo whatever was added.
     */
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
        when (mode) {
            0 -> {
                // Each branch casts target to the type its mode names, so a target built with a
                // mismatched mode throws ClassCastException here.
                val sink = target as DeviceEventSink
                sink.dispatchEvent("onAudioDevicesAdded", addedDevices.map { MediaUtils.describeAudioDevice(it) })
                return
            }
            1 -> {
                val self = target as AudioRouteHandler
                self.updateRoute(AudioRouteFactory.create(self.context, self.config, self.deviceInfo))
                return
            }
            else -> {
                if (AudioDebugConfig.enabled) {
                    // Debug rendering of the device list; the result is not used
                    addedDevices.joinToString(separator = ",", transform = ValueMapper(6) as (AudioDeviceInfo) -> CharSequence)
                }
                // Set once any matching device is seen, so a batch with several matching devices
                // still fires routeListener only once.
                var hasPreferredAdded: Boolean = false

                for (device in addedDevices) {
                    val deviceType = device.type
                    // Types 7 and 8 get a per-device notification, with true meaning added, and
                    // they also count toward the flag below.
                    if (deviceType == 7 || deviceType == 8) {
                        AudioDeviceMonitor.notifyDeviceChange(target as AudioDeviceMonitor, device, true)
                    }

                    // Example: a batch with types 2 and 15 sets the flag through type 2 and fires
                    // "newDeviceAvailable", while a batch holding only type 15 fires nothing.
                    if (deviceType == 1 || deviceType == 2 || deviceType == 3 || deviceType == 4) {
                        hasPreferredAdded = true
                    }
                    if (deviceType == 7) {
                        hasPreferredAdded = true
                    }
                    if (deviceType == 8) {
                        hasPreferredAdded = true
                    }
                    if (deviceType == 22) {
                        hasPreferredAdded = true
                    }
                }

                // routeListener is nullable; when it is unset, the ?. call skips the event.
                if (hasPreferredAdded) {
                    (target as AudioDeviceMonitor).routeListener?.invoke("newDeviceAvailable")
                }
                return
            }
        }
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
        when (mode) {
            0 -> {
                val sink = target as DeviceEventSink
                sink.dispatchEvent("onAudioDevicesRemoved", removedDevices.map { MediaUtils.describeAudioDevice(it) })
                return
            }
            1 -> {
                val self = target as AudioRouteHandler
                // When the stored device is among those removed, it is cleared first, so
                // AudioRouteFactory.create receives null instead of a device that is no longer
                // present.
                if (ArrayContainsUtil.contains(removedDevices, self.deviceInfo)) {
                    self.deviceInfo = null
                }
                self.updateRoute(AudioRouteFactory.create(self.context, self.config, self.deviceInfo))
                return
            }
            else -> {
                if (AudioDebugConfig.enabled) {
                    // Debug rendering of the device list; the result is not used
                    removedDevices.joinToString(separator = ",", transform = ValueMapper(7) as (AudioDeviceInfo) -> CharSequence)
                }
                // Mirrors the added path: it checks the same type set, passes false to
                // notifyDeviceChange and fires "oldDeviceUnavailable" at most once per batch.
                var hasPreferredRemoved: Boolean = false

                for (device in removedDevices) {
                    val deviceType = device.type
                    if (deviceType == 7 || deviceType == 8) {
                        AudioDeviceMonitor.notifyDeviceChange(target as AudioDeviceMonitor, device, false)
                    }

                    if (deviceType == 1 || deviceType == 2 || deviceType == 3 || deviceType == 4) {
                        hasPreferredRemoved = true
                    }
                    if (deviceType == 7) {
                        hasPreferredRemoved = true
                    }
                    if (deviceType == 8) {
                        hasPreferredRemoved = true
                    }
                    if (deviceType == 22) {
                        hasPreferredRemoved = true
                    }
                }

                // An empty removedDevices array leaves the flag false, so no event is sent.
                if (hasPreferredRemoved) {
                    (target as AudioDeviceMonitor).routeListener?.invoke("oldDeviceUnavailable")
                }
                return
            }
        }
    }
}
