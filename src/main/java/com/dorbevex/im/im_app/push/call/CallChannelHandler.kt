/*
 * Three Flutter method-channel handlers share the same pattern of holding an Android Context and
 * answering calls from Dart. One passes every call unchanged to CallPushBridge. One starts or
 * stops BackgroundTaskService as a foreground service. One reports whether a Bluetooth address is
 * bonded to this device. The last two answer unknown method names with notImplemented.
 */
package com.dorbevex.im.im_app.push.call

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent

import com.dorbevex.im.im_app.BackgroundTaskService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/// 转发给 CallPushBridge 处理
class CallChannelHandler(
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    /**
     * The Context given to the constructor is passed along with each call, and
     * CallPushBridge.handleMethodCall decides how the result is answered.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        CallPushBridge.handleMethodCall(context, call, result)
    }
}

/// 背景的 API
///
/// 1. 开启常驻通知服务
/// 2. 关闭常驻通知服务
class BackgroundTaskChannelHandler(
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    private companion object {
        private const val METHOD_BEGIN = "begin"
        private const val METHOD_END = "end"
        private const val ARG_TITLE = "title"
        private const val ACTION_START = "start"
        private const val DEFAULT_TITLE = ""
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            METHOD_BEGIN -> {
                // The value named action is really the title. A missing title becomes
                // DEFAULT_TITLE, and it is sent as the "title" extra, while the intent's action is
                // "start".
                val action = call.argument<String>(ARG_TITLE) ?: DEFAULT_TITLE
                val intent = Intent(context, BackgroundTaskService::class.java).apply { setAction(
                    ACTION_START); putExtra(ARG_TITLE, action) // 传递标题
                }
                try {
                    // A start failure is reported back as an error, so the caller can
                    // tell that the service never started.
                    context.startForegroundService(intent)
                    result.success(null)
                } catch (e: Exception) {
                    // Start failures are passed to the caller.
                    result.error("START_FAILED", e.toString(), null)
                }
            }

            // Success is reported whether or not the service was running, because the Boolean
            // returned by stopService is ignored.
            METHOD_END -> {
                val intent = Intent(context, BackgroundTaskService::class.java)
                context.stopService(intent)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}

/// 获取蓝牙配对状态
class BluetoothChannelHandler(
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isBonded" -> {
                // Uppercasing lets lowercase input such as "aa:bb:cc:dd:ee:ff" reach
                // getRemoteDevice as "AA:BB:CC:DD:EE:FF", the form that Android's address check
                // accepts.
                val address = call.argument<String>("address")?.uppercase()
                // The safe cast gives null when the Bluetooth system service is absent, and the
                // adapter can also be null, so both cases lead to the null branch below.
                val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                    ?.adapter

                // Null tells Dart the bond state is unknown, which is different from false. It is
                // returned for a missing address, no adapter, no permission or a malformed
                // address.
                val isBonded = if (address == null || adapter == null) {
                    null
                } else {
                    try {
                        // BluetoothDevice.bondState:
                        // BOND_NONE = 10, BOND_BONDING = 11, BOND_BONDED = 12
                        adapter.getRemoteDevice(address).bondState == 12
                    } catch (_: SecurityException) {
                        // Without BLUETOOTH_CONNECT permission.
                        null
                    } catch (_: IllegalArgumentException) {
                        // Invalid MAC.
                        null
                    }
                }

                result.success(isBonded)
            }
            else -> result.notImplemented()
        }
    }
}
