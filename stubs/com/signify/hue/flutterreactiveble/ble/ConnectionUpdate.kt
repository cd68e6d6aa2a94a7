// Stand-in for flutter_reactive_ble's ConnectionUpdate (com.signify.hue.flutterreactiveble.ble), a Flutter plugin that no registry serves.
package com.signify.hue.flutterreactiveble.ble

/** A change in a device's connection: its id and the new state, or an error message. */
sealed class ConnectionUpdate

data class ConnectionUpdateSuccess(val deviceId: String, val connectionState: Int) : ConnectionUpdate()

data class ConnectionUpdateError(val deviceId: String, val errorMessage: String) : ConnectionUpdate()
