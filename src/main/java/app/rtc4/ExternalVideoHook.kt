package app.rtc4

/**
 * Hook an ExternalVideoCapturer runs for the call's external video bridge: kind 0 when delivery
 * stops, any other kind when delivery fails, which also cancels the bridge so later frames are
 * refused. Both tell the bridge's state listener.
 */
class ExternalVideoHook(private val bridge: VideoSourceBridge, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind != 0) {
            bridge.cancel()
        }
        bridge.frameListener?.invoke()
    }
}
