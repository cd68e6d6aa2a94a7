package app.datastore

import android.content.Context

/**
 * Produces no migrations for any context.
 */
object ContextNoOp : (Context) -> List<Nothing> {
    /**
     * The context is ignored, and the empty list means no migration ever runs.
     */
    override fun invoke(context: Context): List<Nothing> = emptyList()
}
