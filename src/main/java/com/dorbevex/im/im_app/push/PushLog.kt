/*
 * Logging facade with scoped info, warning and error calls; every method body is empty, so calls
 * have no effect.
 */
package com.dorbevex.im.im_app.push

/**
 * 推送日志入口；当前不输出任何日志。
 */
object PushLog {

    private const val ENABLED = true
    private const val TAG = "Notif.android"

    fun i(scope: String, msg: String) {
    }

    fun w(scope: String, msg: String, throwable: Throwable? = null) {
    }

    fun e(scope: String, msg: String, throwable: Throwable? = null) {
    }
}
