package app.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a deep link came from; the serial names are the wire values. */
@Serializable
@SerialName("com.dorbevex.im.im_app.share.model.DeepLinkSource")
enum class DeepLinkSource {
    @SerialName("universal_link") UNIVERSAL_LINK,
    @SerialName("custom_scheme") CUSTOM_SCHEME,
    @SerialName("push_notification") PUSH_NOTIFICATION,
    @SerialName("qr_code") QR_CODE,
    @SerialName("external_app") EXTERNAL_APP,
}
