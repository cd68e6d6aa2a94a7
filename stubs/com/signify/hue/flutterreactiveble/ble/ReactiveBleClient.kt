// Stand-in for flutter_reactive_ble's ReactiveBleClient (com.signify.hue.flutterreactiveble.ble), a Flutter plugin that no registry serves;
// only the statics the app calls (R8 names of its lambdas) are here.
package com.signify.hue.flutterreactiveble.ble

import android.bluetooth.BluetoothGattCharacteristic

object ReactiveBleClient {
  /**
   * Reads [characteristic] over [connection]: asks the GATT for a read when there is one and
   * gives the characteristic's current value.
   */
  @JvmStatic
  @Suppress("DEPRECATION")
  fun D(connection: EstablishedConnection, characteristic: BluetoothGattCharacteristic): Any? {
    connection.gatt?.readCharacteristic(characteristic)
    return characteristic.value ?: ByteArray(0)
  }

  /** A connection-priority request for [deviceId] that went through. */
  @JvmStatic
  fun t(deviceId: String): RequestConnectionPrioritySuccess = RequestConnectionPrioritySuccess(deviceId)
}
