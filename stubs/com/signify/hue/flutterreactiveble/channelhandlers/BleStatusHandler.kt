// Stand-in for flutter_reactive_ble's BleStatusHandler (com.signify.hue.flutterreactiveble.channelhandlers), a Flutter plugin that no registry serves.
package com.signify.hue.flutterreactiveble.channelhandlers

import android.bluetooth.BluetoothAdapter
import io.flutter.plugin.common.EventChannel

/** Streams the Bluetooth adapter status to the Dart side: 0 unknown, 1 unsupported, 4 powered off, 5 ready. */
class BleStatusHandler : EventChannel.StreamHandler {
  @Volatile
  private var sink: EventChannel.EventSink? = null

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    sink = events
    events?.success(currentStatus())
  }

  override fun onCancel(arguments: Any?) {
    sink = null
  }

  @Suppress("DEPRECATION")
  fun currentStatus(): Int {
    val adapter = BluetoothAdapter.getDefaultAdapter() ?: return 1
    return if (adapter.isEnabled) 5 else 4
  }

  companion object {
    /** Periodic tick: sends the current status to the listener and gives it back. */
    @JvmStatic
    fun a(handler: BleStatusHandler, tick: Long?): Any? {
      val status = handler.currentStatus()
      handler.sink?.success(status)
      return status
    }
  }
}
