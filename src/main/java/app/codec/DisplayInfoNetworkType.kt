package app.codec

import android.content.Context
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager

/**
 * API 31+ step of the network type watcher: a 4G (type 5) network is reported as 5G NSA (type 10)
 * when the telephony display info says NR is overriding it.
 */
object DisplayInfoNetworkType {
    @JvmStatic
    fun report(context: Context, observer: DispatchHolder) {
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val callback = object : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
                override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
                    telephonyManager.unregisterTelephonyCallback(this)
                    val override = info.overrideNetworkType
                    val is5gNsa = override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
                        override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE ||
                        override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED
                    observer.d(if (is5gNsa) 10 else 5)
                }
            }
            telephonyManager.registerTelephonyCallback(observer.receiver, callback)
            // Only the current state, delivered on registration, is wanted: the callback unregisters itself.
        } catch (e: RuntimeException) {
            // Without telephony access (e.g. a missing permission) the network stays plain 4G.
            observer.d(5)
        }
    }
}
