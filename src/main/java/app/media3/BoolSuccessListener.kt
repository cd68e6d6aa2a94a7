package app.media3

import io.flutter.plugin.common.MethodChannel

/** Replies to requestTextureForFile with whether the file's thumbnail was drawn. */
class BoolSuccessListener(private val result: MethodChannel.Result) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        result.success(ok)
    }
}
