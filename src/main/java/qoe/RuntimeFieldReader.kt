/*
 * Returns one runtime value chosen by its index, reading it on each call, so the suppliers held by
 * the uploader and sender see live policy and token values. Index 0 runs applyPolicy and returns
 * Unit. Any index above 9 yields maxAttempts.
 */
package qoe

internal class RuntimeFieldReader(
    val runtime: QoeRuntime,
    private val index: Int
) : () -> Any {
    override fun invoke(): Any =
        when (index) {
            0 -> runtime.applyPolicy()
            1 -> runtime.currentPolicy().client.retryWindowMs
            2 -> runtime.currentPolicy().client.retryMaxDelayMs
            3 -> runtime.currentPolicy().quality
            4 -> runtime.token.get()
            5 -> "YOUR_QOE_APP_KEY"
            6 -> runtime.config.gzipEnabled
            7 -> runtime.resolver
            8 -> runtime.currentPolicy().client.uploadIntervalMs
            9 -> runtime.currentPolicy().client.batchSize
            else -> runtime.currentPolicy().client.maxAttempts
        }
}

/** The uploader's view of the runtime's suppliers: a [RuntimeFieldReader], whose runtime holds the transport. */
internal typealias QoeTransports = RuntimeFieldReader
