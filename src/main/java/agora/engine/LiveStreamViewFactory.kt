package agora.engine

import android.content.Context
import android.view.TextureView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creates the "rtc_sdk/live_stream_view" platform views. Each view is registered in the manager's
 * remoteViews under the live stream sessionId given in the creation arguments, and is bound to the
 * remote video at once when that session is already joined.
 */
class LiveStreamViewFactory(
    @JvmField val manager: RtcChannelManager,
    @JvmField val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec()) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // The creation arguments carry the live stream's sessionId, the same key joinChannel uses.
        val sessionId = ((args as? Map<*, *>)?.get("sessionId") as? Number)?.toLong()
        val view = TextureView(context)
        if (sessionId != null && !manager.released) {
            manager.remoteViews[sessionId] = view
            val session = manager.session
            if (session != null && session.sessionId == sessionId) {
                val engine = manager.engineProvider.rtcEngine
                if (engine != null) manager.setupRemoteView(engine, session)
            }
        }
        return LiveStreamPlatformView(context, viewId, messenger, manager, sessionId, view)
    }
}
