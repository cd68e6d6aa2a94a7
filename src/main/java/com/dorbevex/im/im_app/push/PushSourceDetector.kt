/*
 * Picks the device's push channel. It returns FCM when Google Play services report SUCCESS and
 * null otherwise, so callers must handle having no channel at all.
 */
package com.dorbevex.im.im_app.push

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object PushSourceDetector {

    private fun isGmsAvailable(context: Context): Boolean =
        try {
            // 通过反射调用 GoogleApiAvailability。
            val availabilityClass = GoogleApiAvailability::class.java
            // getInstance is static, so invoke gets a null receiver.
            val instance = availabilityClass.getMethod("getInstance").invoke(null)
            val result = availabilityClass
                .getMethod("isGooglePlayServicesAvailable", Context::class.java)
                .invoke(instance, context) as Int
            // Any other status, such as a missing or outdated service, counts as unavailable.
            result == ConnectionResult.SUCCESS
        } catch (_: Throwable) {
            // 反射或 GMS 自身可能抛 Throwable；吞掉并按非 GMS 处理。
            false
        }

    /**
     * @return 探测到的 push 通道；不可用时返回 null。
     */
    fun detect(context: Context): PushSource? = when {
        isGmsAvailable(context) -> PushSource.FCM
        else -> null
    }
}
