package app.upstream

import androidx.media3.exoplayer.upstream.Loader

/** Told when a load of media3's Loader completes, is canceled or fails. */
typealias LoadListener = Loader.Callback<Loadable>
