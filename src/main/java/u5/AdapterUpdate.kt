package u5

/** One adapter change: [command] 1 add, 2 remove, 4 update, 8 move, for [count] items from [start]. */
class AdapterUpdate(@JvmField val command: Int, @JvmField val start: Int, @JvmField val count: Int)
