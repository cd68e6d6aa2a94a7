package app.upstream

import androidx.media3.exoplayer.upstream.Loader

/** A load that media3's Loader runs. */
typealias Loadable = Loader.Loadable
