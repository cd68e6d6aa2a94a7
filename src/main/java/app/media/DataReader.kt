/*
 * Mode 0 tells the ByteBatchTask in source that its collector finished and returns Unit; any other
 * mode runs execute on the target.
 */
package app.media

class DataReader(
    val mode: Int,
    var source: Any?,
) : suspend (Any?, Any?) -> Any? {
        override suspend fun invoke(target: Any?, extra: Any?): Any? {
            return when (mode) {
                0 -> {
                    (source as ByteBatchTask).collectorFinished()
                    Unit
                }
                else -> (target as CoroutineScopeType).execute()
            }
        }
    }
