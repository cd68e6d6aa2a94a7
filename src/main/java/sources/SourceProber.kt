package sources

import android.content.Context
import probe.ProbeResult

/**
 * Chooses between the versions of a source that params reports.
 */
interface SourceProber {
    fun probeSource(context: Context, source: String, params: ProbeTarget): ProbeResult
}
