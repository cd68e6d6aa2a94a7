package app.callbacks

/**
 * Limits of the upload event store: the database size cap, the largest payload kept inline in one
 * row, and how many events one load returns.
 */
class EventStoreConfig(
    @JvmField val maxStorageSizeInBytes: Long,
    @JvmField val maxBlobByteSizePerRow: Int,
    @JvmField val loadBatchSize: Int,
) {
    companion object {
        /** 10 MiB of storage, 80 KiB inline payloads, batches of 200 events. */
        @JvmField
        val DEFAULT = EventStoreConfig(10L * 1024 * 1024, 80 * 1024, 200)
    }
}
