package app.internal

import android.content.Context
import app.media5.Configuration
import transport.support.Options

/** A handler bound to a context with its options and configuration; [kind] selects its role. */
class ContextBoundHandler(
    @JvmField val context: Context,
    @JvmField val options: Options,
    @JvmField val configuration: Configuration,
    @JvmField val kind: Int,
)
