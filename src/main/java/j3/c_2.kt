package j3

/** An analytics event handed to [f_2.l]; [kind] names the event (20: the player was released). */
class c_2(@JvmField val kind: Int)
