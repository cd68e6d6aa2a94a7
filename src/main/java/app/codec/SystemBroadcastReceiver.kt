/*
 * Routes one broadcast receiver to one of five handlers, chosen by the kind fixed at construction;
 * each branch casts target to the single type it expects. Kind 0 defers the work to an executor, 1
 * refreshes a service holder, 2 rebuilds the audio route, and 3 reports connectivity changes.
 * Every other kind reports the Bluetooth adapter state.
 */
package app.codec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import app.dispatch.SwitchRunnable
import app.rtc3.NetworkStateManager
import app.rtc3.WhipHelper
import app.stream.AudioRouteHandler
import app.support.AudioRouteConfig
import bluetooth.listener.AdapterStateListener
import bluetooth.state.BluetoothAdapterState
import logging.LogUtil
import media.output.AudioRouteFactory
import service.ServiceHolder
import java.util.concurrent.Executor

// kind selects how the broadcast is handed to target
class SystemBroadcastReceiver(
    target: Any,
    kind: Int
) : BroadcastReceiver() {

    /**
     * Kind and target must match, because a mismatch surfaces as a ClassCastException at the first
     * broadcast, not at construction.
     */
    @JvmField
    val kind: Int = kind

    @JvmField
    val target: Any = target

    /**
     * Handles intents.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                ((target as DispatchHolder).receiver as Executor).execute(SwitchRunnable(26, this, context))
                return
            }
            1 -> {
                (target as ServiceHolder).refresh()
                return
            }
            2 -> {
                // Registering for a sticky broadcast replays its last value at once; skipping it
                // means only later changes update the route.
                if (!isInitialStickyBroadcast) {
                    val handler = target as AudioRouteHandler
                    handler.onAudioRouteChanged(
                        AudioRouteFactory.create(
                            context,
                            intent,
                            handler.routeConfig as AudioRouteConfig?,
                            handler.routedDevice as AudioDeviceInfo?
                        )
                    )
                }
                return
            }
            3 -> {
                val manager = target as NetworkStateManager
                // Any other action reaching this branch is ignored.
                if (intent?.action == "android.net.conn.CONNECTIVITY_CHANGE") {
                    val wasConnected = manager.isConnected
                    manager.isConnected = manager.hasUsableNetwork()
                    WhipHelper.log(
                        "NetworkStateManager",
                        "\ud83c\udf10 \u7f51\u7edc\u72b6\u6001\u53d8\u5316: " + wasConnected + " -> " + manager.isConnected
                    )
                    // Only a transition notifies: false to true reports available, true to false
                    // reports lost, and a repeat with an unchanged result notifies nothing.
                    if (!wasConnected && manager.isConnected) {
                        NetworkStateManager.notifyNetworkAvailable(manager)
                    } else if (wasConnected && !manager.isConnected) {
                        NetworkStateManager.notifyNetworkLost(manager)
                    }
                }
                return
            }
            else -> {
                // A missing extra reads as -1 and, like any unlisted value, maps to OFF.
                val state = when (intent!!.getIntExtra("android.bluetooth.adapter.extra.STATE", -1)) {
                    11 -> BluetoothAdapterState.TURNING_ON
                    12 -> BluetoothAdapterState.ON
                    13 -> BluetoothAdapterState.TURNING_OFF
                    else -> BluetoothAdapterState.OFF
                }
                LogUtil.debug("Adapter state changed: %s", state)
                (target as AdapterStateListener).onAdapterStateChanged(state)
                return
            }
        }
    }

}
