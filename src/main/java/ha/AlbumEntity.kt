package ha

/** One album (asset path) of the device's library; modifiedDate is null when unknown. */
class AlbumEntity(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val assetCount: Int,
    @JvmField val isAll: Boolean,
    @JvmField val modifiedDate: Long?
)
