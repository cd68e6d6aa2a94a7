package cache

/** Marker for objects that listen to a cache; it declares no callbacks of its own. */
interface CacheListener
