package gallery

/** 单张图片所属相册信息。 */
data class GalleryInfo(
    val path: String,
    val galleryId: String,
    val galleryName: String,
)
