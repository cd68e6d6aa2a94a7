package app.subtitle

import app.media.TrackFormat

/** Makes [CueParser]s for the subtitle formats it supports. */
interface CueParserFactory {
    fun supportsFormat(format: TrackFormat): Boolean

    /** How cues of [format] replace earlier ones. */
    fun cueReplacementBehavior(format: TrackFormat): Int

    fun create(format: TrackFormat): CueParser
}
