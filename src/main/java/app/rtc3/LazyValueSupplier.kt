/*
 * Supplies lazily computed values for a WhepClient, chosen by caseIndex: the routed audio output,
 * whether the holder is gone, an EGL context, or an audio focus controller.
 */
package app.rtc3

import app.audio2.AudioFocusController
import org.webrtc.EglBase

/**
 * WhepClient 的取值回调，按 caseIndex 分派。
 */
class LazyValueSupplier(
    private val owner: WhepClient,
    private val caseIndex: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (caseIndex) {
            0 -> owner.audioDeviceModule?.let { AudioRouteManager.readRoutedOutput(it) }
            // holder 不存在或已释放时为 true。
            1 -> run { val c = owner.pcHolder; c == null || c.disposed }
            // An EglBase is created and stored on the owner only when no context exists yet.
            2 -> owner.eglContext ?: EglBase.create().also { owner.eglBase = it }.eglBaseContext
            else -> AudioFocusController(owner.appContext)
        }
    }
}
