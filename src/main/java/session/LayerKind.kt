package session

/** A layer made by a [GroupSession]. */
interface LayerKind
