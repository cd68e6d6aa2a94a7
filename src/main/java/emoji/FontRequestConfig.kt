package emoji

import androidx.emoji2.text.EmojiCompat

/** An emoji config whose metadata comes from a font request through [FontMetadataLoader]. */
class FontRequestConfig(loader: FontMetadataLoader) : EmojiCompat.Config(loader) {
    val metadataLoader: MetadataRepoLoader get() = metadataRepoLoader
}
