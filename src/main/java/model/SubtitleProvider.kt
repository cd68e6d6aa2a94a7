package model

import androidx.media3.common.Format

/**
 * Says which subtitle formats can be parsed and how their cues replace earlier ones (media3's
 * SubtitleParser.Factory.supportsFormat and getCueReplacementBehavior: 1 merges, 2 replaces).
 */
interface SubtitleProvider {
    fun isTextSubtitle(format: Format): Boolean

    fun getCueType(format: Format): Int
}
