// Stand-in for flutter_reactive_ble's RequestConnectionPrioritySuccess (com.signify.hue.flutterreactiveble.ble), a Flutter plugin that no registry serves.
package com.signify.hue.flutterreactiveble.ble

data class RequestConnectionPrioritySuccess(val deviceId: String)
