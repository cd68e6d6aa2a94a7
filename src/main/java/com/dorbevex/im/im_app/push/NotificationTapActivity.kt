/*
 * A notification tap starts this activity through createIntent. onCreate moves the payload extra
 * into a companion field, brings MainActivity forward and finishes at once without showing
 * anything. The payload stays in process memory until takePendingPayload reads and clears it. Only
 * the latest tap is kept, and a second take returns null.
 */
package com.dorbevex.im.im_app.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dorbevex.im.im_app.MainActivity

/**
 * 通知点击跳板：暂存 payload，把 MainActivity 带到前台后立即结束。
 */
class NotificationTapActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val payload = intent.getStringExtra(PAYLOAD_EXTRA)
        intent.removeExtra(PAYLOAD_EXTRA)
        // A null or blank payload skips the launch, but the activity still finishes.
        if (payload != null && !payload.isBlank()) {
            pendingPayload = payload
            startActivity(Intent(this, MainActivity::class.java).apply {
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is reused through
                // onNewIntent rather than a new one being stacked.
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            })
        }
        // Finishing in every branch keeps this trampoline out of the back stack.
        finish()
    }

    companion object {
        private const val PAYLOAD_EXTRA = "notification_payload"

        // 最近一次点击的 payload，由 takePendingPayload() 取走。
        private var pendingPayload: String? = null

        fun createIntent(context: Context, payload: String): Intent =
            Intent(context, NotificationTapActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(PAYLOAD_EXTRA, payload)

        // take 即清。
        fun takePendingPayload(): String? {
            val p = pendingPayload
            pendingPayload = null
            return p
        }
    }
}
