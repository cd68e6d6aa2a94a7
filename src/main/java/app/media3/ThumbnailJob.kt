package app.media3

/**
 * One item of a requestTexturesBatch call that could be submitted: [index] is its position in
 * the Dart list (where its flag is written), [type] its media type (1 video, else image).
 */
class ThumbnailJob(
    val index: Int,
    val assetId: String,
    val request: TextureRequest,
    val width: Int,
    val height: Int,
    val type: Int,
)
