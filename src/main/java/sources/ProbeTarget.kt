package sources

import android.content.Context

/**
 * Reports the version of a named source: primary is the one bundled locally, secondary the one
 * that may be loaded from elsewhere (the flag asks for its newest copy). 0 means none.
 */
interface ProbeTarget {
    fun probePrimary(context: Context, source: String): Int

    fun probeSecondary(context: Context, source: String, newest: Boolean): Int
}
