// Stand-in for flutter_reactive_ble's EstablishedConnection (com.signify.hue.flutterreactiveble.ble), a Flutter plugin that no registry serves.
package com.signify.hue.flutterreactiveble.ble

import android.bluetooth.BluetoothGatt

/** A connected device; the GATT handle may be absent where no Bluetooth stack runs. */
data class EstablishedConnection(val deviceId: String, val gatt: BluetoothGatt?)
