package trackselection

import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

/**
 * One track of a group considered for selection (the text-track candidate of the app's track
 * selector): the renderer, the group and index of the track, its format and the renderer's
 * support for it, with the languages the selection is compared against.
 */
class TrackInfo(
    @JvmField val rendererIndex: Int,
    @JvmField val trackGroup: TrackGroup,
    @JvmField val trackIndex: Int,
    @JvmField val parameters: DefaultTrackSelector.Parameters?,
    @JvmField val trackFormatSupport: Int,
    @JvmField val selectedAudioLanguage: String?,
    @JvmField val preferredLanguage: String?
) {
    @JvmField val format: Format = trackGroup.getFormat(trackIndex)
}
