/*
 * Gives EmojiCompat's metadata loader callback a shorter name in this package.
 */
package loading

typealias MetadataLoadCallback = androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
