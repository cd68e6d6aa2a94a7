// Stand-in for flutter_reactive_ble's DeviceConnector (com.signify.hue.flutterreactiveble.ble), a Flutter plugin that no registry serves.
package com.signify.hue.flutterreactiveble.ble

object DeviceConnector {
  /** The connect attempt of [pending] produced [value] (a connection or an error). */
  @JvmStatic
  fun a(pending: b_2, value: Any?) {
    pending.result = value
  }
}
