package app.fetch

import androidx.media3.exoplayer.upstream.Loader

/** A load of [block] that media3's Loader runs on its thread; [cancelLoad] marks it canceled. */
class LoadData(private val block: () -> Unit) : Loader.Loadable {
    @Volatile
    var canceled = false
        private set

    override fun cancelLoad() {
        canceled = true
    }

    override fun load() {
        if (!canceled) block()
    }
}
