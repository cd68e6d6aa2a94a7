// Stand-in for flutter_reactive_ble's DeviceConnectionHandler (com.signify.hue.flutterreactiveble.channelhandlers), a Flutter plugin that no registry serves.
package com.signify.hue.flutterreactiveble.channelhandlers

import com.signify.hue.flutterreactiveble.ble.ConnectionUpdate
import com.signify.hue.flutterreactiveble.ble.ConnectionUpdateError
import com.signify.hue.flutterreactiveble.ble.ConnectionUpdateSuccess
import io.flutter.plugin.common.EventChannel

/** Streams device connection updates to the Dart side as maps. */
class DeviceConnectionHandler : EventChannel.StreamHandler {
  @Volatile
  private var sink: EventChannel.EventSink? = null

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    sink = events
  }

  override fun onCancel(arguments: Any?) {
    sink = null
  }

  companion object {
    /** Sends one connection update to the listener. */
    @JvmStatic
    fun b(handler: DeviceConnectionHandler, update: ConnectionUpdate): Any? {
      val message: Map<String, Any?> = when (update) {
        is ConnectionUpdateSuccess -> mapOf("deviceId" to update.deviceId, "connectionState" to update.connectionState)
        is ConnectionUpdateError -> mapOf("deviceId" to update.deviceId, "failure" to update.errorMessage)
      }
      handler.sink?.success(message)
      return Unit
    }
  }
}
