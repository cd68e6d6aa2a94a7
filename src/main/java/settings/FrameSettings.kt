package settings

/** HTTP/2 settings: a value per id, and a bit per id telling whether it was set. */
class FrameSettings {
    @JvmField
    var set: Int = 0
    @JvmField
    val values: IntArray = IntArray(10)

    fun isSet(id: Int): Boolean = (set and (1 shl id)) != 0
}
