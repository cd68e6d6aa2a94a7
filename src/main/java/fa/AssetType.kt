package fa

/** Kind of a media asset; the lower-case name is the key of its filter option. */
enum class AssetType {
    Image,
    Video,
    Audio,
}
