package app.capture

import app.rtc3.WhipClient
import app.rtc4.RoomPublishController
import app.rtc4.RtcCallCore
import com.uu.uusdk.video.VideoSinkListener
import java.util.IdentityHashMap

/**
 * Screen-share host a group call puts on a fresh publisher (WhipClient.screenShareHost): it ties
 * the publisher to its room controller, the call and the call's video sink listener, with the
 * per-source entries it keeps by identity.
 */
class ProcessorConfig {
    @JvmField var owner: RoomPublishController? = null
    @JvmField var client: WhipClient? = null
    @JvmField var room: RtcCallCore? = null
    @JvmField var sink: VideoSinkListener? = null
    @JvmField var entries: IdentityHashMap<Any, Any>? = null
}
