/*
 * Holds one RTC channel id as a no-argument function, so its ring-report mark can be passed around
 * and run later.
 */
package com.dorbevex.im.im_app.push

import com.dorbevex.im.im_app.push.call.CallPushStore

/**
 * 标记该 RTC 频道的来电铃声已上报。
 */
private class StartPlainIncomingCallAction(
    private val rtcChannelId: String,
)
    :()->Unit{
    override fun invoke() {
        CallPushStore.markRingReported(rtcChannelId)
    }

}
