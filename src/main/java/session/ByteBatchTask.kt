package session

/** A fresh, empty layer. */
class ByteBatchTask : LayerKind
