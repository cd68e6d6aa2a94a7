package app.media3

import android.view.Surface
import io.flutter.view.TextureRegistry

/** One Flutter texture that thumbnails are drawn into, with the Surface over it; id is the texture id sent to Dart. */
class TextureSlot(
    @JvmField val entry: TextureRegistry.SurfaceTextureEntry,
    @JvmField val surface: Surface,
    @JvmField val id: Long,
) {
    fun release() {
        surface.release()
        entry.release()
    }
}
