package app.loading

import androidx.media3.exoplayer.upstream.Loader

/** What media3's Loader does after a failed load. */
typealias LoadErrorAction = Loader.LoadErrorAction
