/*
 * Context helpers that check notification permission and whether the call service is running.
 */
package com.dorbevex.im.im_app.push.call

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat as PermissionCompat

/** POST_NOTIFICATIONS 权限检查（跨版本）：Android 13+ 真查询，低版本恒 true */
fun Context.hasNotificationPermission(): Boolean {
    // POST_NOTIFICATIONS exists from API 33 on. The 0 compared below is PERMISSION_GRANTED.
    if (Build.VERSION.SDK_INT < 33) return true
    return PermissionCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") ==
        0
}

fun Context.isNotificationCallServiceRunning(): Boolean = NotificationCallService.isServiceRunning
