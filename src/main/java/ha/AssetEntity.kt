package ha

/** One media asset of the device's library. duration is in milliseconds. */
class AssetEntity(
    @JvmField val id: Long,
    @JvmField val duration: Long,
    @JvmField val type: Int,
    @JvmField val createDt: Long,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val orientation: Int,
    @JvmField val isFavorite: Boolean,
    @JvmField val isTrashed: Boolean,
    @JvmField val modifiedDt: Long,
    @JvmField val title: String?,
    @JvmField val relativePath: String?,
    @JvmField val mimeType: String?
)
