package trackselection

import androidx.media3.common.TrackGroup

/**
 * Builds the candidates of one track group for a renderer (the role of media3's
 * DefaultTrackSelector.TrackInfo.Factory, which media3 keeps package-private).
 */
interface TrackInfoFactory {
    fun create(rendererIndex: Int, group: TrackGroup, supports: IntArray): List<TrackInfo>
}
