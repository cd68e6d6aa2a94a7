package factory

import androidx.media3.common.Format
import androidx.media3.extractor.text.SubtitleParser

/**
 * Creates the subtitle parser for a format (media3's SubtitleParser.Factory.create).
 */
interface DecoderFactory {
    fun createDecoder(format: Format): SubtitleParser
}
