/*
 * Runs one step of a ByteBatchTask, chosen by kind. Kind 0 reports that the collector started.
 * Kind 1 waits for initialization, then relays coordinator updates. Any other kind reads the
 * current state and reloads it unless that state is final.
 */
package app.media

import kotlinx.coroutines.flow.conflate

class ResultCollector(
    val owner: ByteBatchTask,
    val kind: Int,
) : suspend (Any?) -> Any? {
        override suspend fun invoke(receiver: Any?): Any? {
            return when (kind) {
                0 -> {
                    owner.collectorStarted()
                    Unit
                }
                1 -> {
                    // Updates are collected only after the init task has completed.
                    owner.initTask.completion.await()
                    // Only the latest update notification matters while a reload is running.
                    owner.coordinator().updates.conflate().collect(fm.q_2(owner, 2))
                    Unit
                }
                else -> {
                    val cache = owner.cache
                    // A FinalFailure is never replaced, so it is returned without initializing or
                    // reloading.
                    if (cache.currentState is FinalFailure) {
                        return cache.currentState
                    }
                    try {
                        owner.ensureInitialized()
                    } catch (e: Throwable) {
                        // An initialization error becomes a ReadFailure with version -1 instead of
                        // propagating.
                        return ReadFailure(-1, e)
                    }
                    owner.reloadState(false)
                }
            }
        }
    }
