package media.caption

import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.CeaUtil
import androidx.media3.extractor.TrackOutput

/** CEA-608/708 caption data carried in SEI messages, written to the caption tracks (media3's CeaUtil). */
object CaptionSei {
    /** A whole SEI message: its user-data payloads. */
    @JvmStatic
    fun consume(timestamp: Long, payload: ParsableByteArray, outputs: Array<TrackOutput>) {
        CeaUtil.consume(timestamp, payload, outputs)
    }

    /** The cc_data of one user-data payload. */
    @JvmStatic
    fun consumeCaptionData(timestamp: Long, payload: ParsableByteArray, outputs: Array<TrackOutput>) {
        CeaUtil.consumeCcData(timestamp, payload, outputs)
    }
}
