package app.tagged

/** Marks the kind-selected delegates of this package. */
interface TaggedHandler
