package loading

import mediacommon.TrackFormat

/** Stand-in: what media3 reports of a load (MediaLoadData): the track type, its format and why it was selected. */
class LoadData(
    @JvmField val trackType: Int,
    @JvmField val trackFormat: TrackFormat?,
    @JvmField val selectionReason: Int,
)
