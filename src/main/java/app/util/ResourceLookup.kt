package app.util

import android.content.Context

/** Looks up the versions of a module; 0 means no such version. */
interface ResourceLookup {
    fun localVersion(context: Context, moduleId: String): Int

    /** [forceStaging] is passed as true when no local version was found. */
    fun remoteVersion(context: Context, moduleId: String, forceStaging: Boolean): Int
}
