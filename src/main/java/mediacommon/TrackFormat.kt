package mediacommon

import androidx.media3.common.Format

/** The format of a media track (media3's Format). */
typealias TrackFormat = Format
