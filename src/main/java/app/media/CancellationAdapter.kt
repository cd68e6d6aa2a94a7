package app.media

/** What a [SuspendWorker] gets: the [items] it works on and the [actions] list it adds follow-up actions to. */
class CancellationAdapter(
    @JvmField val items: List<*>,
    @JvmField val actions: ArrayList<suspend () -> Unit>,
    @JvmField val parent: Any?,
)
