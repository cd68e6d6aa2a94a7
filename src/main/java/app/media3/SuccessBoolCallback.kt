package app.media3

import io.flutter.plugin.common.MethodChannel

/** Replies to requestTexture with whether the thumbnail was drawn. */
class SuccessBoolCallback(private val result: MethodChannel.Result) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        result.success(ok)
    }
}
