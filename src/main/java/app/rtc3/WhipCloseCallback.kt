/*
 * Handles WhipClient close notifications by caseIndex: case 0 reacts to a close-finished flag, and
 * any other case forwards a teardown result to the client.
 */
package app.rtc3

/**
 * WhipClient 的回调，按 caseIndex 分派。
 */
class WhipCloseCallback(
    private val client: WhipClient,
    private val caseIndex: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (caseIndex) {
            0 -> {
                if (value as Boolean) {
                    // 关闭完成：完成隔离 Future，关闭采集执行器
                    val future = synchronized(client.holderLock) { client.lifecycleFuture }
                    // Only the call that completes the future shuts down the capture executor, so
                    // a repeated true does not shut it down twice; cleanup callbacks drain either
                    // way.
                    if (future != null && future.complete(true)) {
                        client.captureExecutor.shutdown()
                        WhipHelper.logDebug("WhipClient", "WhipClient quarantine fully reaped")
                    }
                    client.drainCleanupCallbacks()
                }
                return Unit
            }
            else -> { // 处理拆除结果（CaptureTeardownResult）
                client.handleDisposeResult(value as CaptureTeardownResult)
                return Unit
            }
        }
    }
}
