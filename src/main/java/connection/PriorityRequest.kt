package connection

/** A connection-priority request; target holds the device it is made for. */
class PriorityRequest(@JvmField val target: Any?)
