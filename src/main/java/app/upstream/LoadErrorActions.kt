package app.upstream

import androidx.media3.exoplayer.upstream.Loader

/** The load error action of the merged factories: the load is not retried. */
object LoadErrorActions {
    @JvmField
    val errorAction: Loader.LoadErrorAction = Loader.DONT_RETRY
}
