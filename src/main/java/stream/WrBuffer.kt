package stream

/** A pending write; [tag] is the OutputStream the payload goes to. */
class WrBuffer(@JvmField val tag: Any?)
