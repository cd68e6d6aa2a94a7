package camera.quality

/**
 * Where a captured photo goes: a media-store entry ([MediaStoreOutput]), a stream
 * ([OutputStreamMediaOutput]) or, for [DefaultQuality], a bitmap handed back to the caller.
 */
interface ImageSink
