package transportmetrics

import com.google.android.datatransport.runtime.firebase.transport.LogSourceMetrics

/** The empty per-source metrics that datatransport's metrics builder starts from. */
object SourceMetrics {
    @JvmField
    val DEFAULT_COUNT: LogSourceMetrics = LogSourceMetrics.getDefaultInstance()
}
