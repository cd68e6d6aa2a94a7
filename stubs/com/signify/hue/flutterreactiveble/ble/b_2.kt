// Stand-in for an R8-named class of flutter_reactive_ble (com.signify.hue.flutterreactiveble.ble.b_2), a Flutter plugin that no registry serves:
// the pending connect of one device, which DeviceConnector.a completes.
package com.signify.hue.flutterreactiveble.ble

class b_2(@JvmField val deviceId: String) {
  @Volatile
  @JvmField
  var result: Any? = null
}
