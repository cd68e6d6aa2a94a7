package app.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The kind of a shared file; the serial names are the wire values. */
@Serializable
@SerialName("com.dorbevex.im.im_app.share.model.ShareAttachmentType")
enum class ShareAttachmentType {
    @SerialName("image") IMAGE,
    @SerialName("video") VIDEO,
    @SerialName("audio") AUDIO,
    @SerialName("pdf") PDF,
    @SerialName("document") DOCUMENT,
    @SerialName("archive") ARCHIVE,
    @SerialName("other") OTHER,
}
