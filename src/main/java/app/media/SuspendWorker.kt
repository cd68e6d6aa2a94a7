package app.media

/** Work run against a [CancellationAdapter], into which it collects the actions to run afterwards. */
fun interface SuspendWorker {
    suspend fun update(scope: CancellationAdapter)
}
