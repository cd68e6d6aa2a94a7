package app.util

import android.content.Context
import app.stream.ResolveResult

/** Picks between the local and the remote version of a loadable module. */
interface VersionPolicy {
    fun selectModule(context: Context, moduleId: String, lookup: ResourceLookup): ResolveResult
}
