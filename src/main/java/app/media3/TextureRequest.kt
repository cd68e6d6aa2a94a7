/*
 * Pairs a texture slot with the revision it was requested for.
 */
package app.media3

data class TextureRequest(
    val slot: TextureSurface,
    val revision: Long
)
