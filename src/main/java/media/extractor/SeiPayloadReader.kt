package media.extractor

import androidx.media3.extractor.TrackOutput

/** Stand-in: the caption outputs of media3's SeiReader/UserDataReader (private in the library). */
class SeiPayloadReader(@JvmField val outputs: Array<TrackOutput>)
