/*
 * Gives EmojiCompat's nested MetadataRepoLoader interface a short name for the loaders here.
 */
package emoji

typealias MetadataRepoLoader = androidx.emoji2.text.EmojiCompat.MetadataRepoLoader
