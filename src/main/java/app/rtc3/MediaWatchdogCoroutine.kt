/*
 * Holds coroutine bodies for media watchdogs: a poll that waits for the first received audio bytes
 * of a WhepClient session, a stall recovery that rebuilds a WhipClient session, and a delayed
 * action. MediaWatchdogCoroutine wraps the recovery and the delayed action as one suspend lambda
 * chosen by kind. The audio poll exits as soon as the session token no longer equals its
 * generation, so a newer session ends older watchers.
 */
package app.rtc3

import jb.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import qoe.QoeRuntime

/**
 * WhepClient 首个音频包监测：轮询音频字节数，收到数据后上报播放状态
 * 并分发首个音频帧回调。
 */
internal suspend fun watchWhepMedia(
    scope: CoroutineScope,
    owner: WhepClient,
    generation: Long,
) {
    while (true) {
        if (!scope.isActive || owner.sessionToken.get() != generation) {
            break
        }
        // A missing holder ends polling, since there is nothing to sample.
        val holder = owner.pcHolder ?: break
        if (!owner.audioEnabled) {
            // 音频未启用：等待后再检查。
            delay(owner.throttleMs)
            continue
        }
        val audioBytes = try {
            // A sampling failure counts as no data, and polling continues.
            WhepClient.sampleAudioBytes(owner, holder)
        } catch (_: Throwable) {
            null
        }
        // The token is checked again because the session may have changed during sampling.
        if (owner.sessionToken.get() != generation) break
        var positive = false
        if (audioBytes != null) {
            synchronized(owner.connectionLock) {
                positive = audioBytes > 0L
            }
        }
        if (positive) {
            if (owner.sessionToken.get() == generation) {
                // The Playing state is reported only while the first frame is not yet marked done.
                if (!owner.firstFrameDone) {
                    owner.reportState(
                        PlayerState.SCPlayerStatePlaying,
                        "First audio packet received", null
                    )
                }
                // Setting the flag before the probe runs keeps the dispatch from repeating even if
                // the probe throws.
                if (!owner.audioProbeSuppressed) {
                    owner.audioProbeSuppressed = true
                    try {
                        owner.statsProbe?.invoke()
                        // 取消并清除待处理任务。
                        owner.statsJob?.cancel()
                        owner.statsJob = null
                    } catch (error: Exception) {
                        Logger2.logFailure("dispatch first audio frame error: ", error.message, "WhepClient")
                    }
                }
            }
            // Any positive byte count ends the watch, even when the generation check above failed.
            break
        }
        // 尚无音频数据：等待后继续轮询。
        delay(owner.throttleMs)
    }
}

/**
 * 出站视频停滞恢复：重建会话，失败时按需安排重试；
 * 无论成败，等待 3 秒后清除 teardownPending 标志。
 */
internal suspend fun recoverWhipStall(client: WhipClient, generation: Long) {
    try {
        try {
            WhipClient.rebuildSession(client, generation)
        } catch (error: Exception) {
            WhipHelper.logInfo(
                "WhipClient",
                "Outbound video stall recovery failed: ${error.message}"
            )
            if (!client.stopped && client.publishing) {
                WhipClient.scheduleRetryJob(client, generation)
            }
        }
    } finally {
        // 等待 3 秒后清除标志，出现异常时亦然；协程被取消时立即清除。
        try {
            delay(3000L)
        } finally {
            client.teardownPending.set(false)
        }
    }
}

/** 延迟后执行动作。 */
internal suspend fun runAfterDelay(runtime: QoeRuntime, delayMillis: Long, action: () -> Any?) {
    // Negative delays are clamped to zero, so -50 runs the action at once.
    delay(if (delayMillis < 0L) 0L else delayMillis)
    action.invoke()
}

/**
 * The watchdog coroutines as one launchable block; [kind] picks the job. Kind 1: the outbound
 * video stall recovery of the WhipClient [owner] for publish attempt [generation]
 * (launched by WhipQoeReporter). Kind 0: the QoE delayed task, [action] run after [generation]
 * milliseconds on the QoeRuntime [owner] (launched by k_2 kind 7).
 */
class MediaWatchdogCoroutine(
    @JvmField val kind: Int,
    @JvmField val generation: Long,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<*>?,
    @JvmField val owner: Any,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Set only by the secondary constructor; kind 1 leaves it null.
     */
    private var action: (() -> Any?)? = null

    internal constructor(runtime: QoeRuntime, delayMillis: Long, action: () -> Any?, completion: kotlin.coroutines.Continuation<*>?) :
        this(0, delayMillis, completion, runtime) {
        this.action = action
    }

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            // Kind 0 requires action, which only the secondary constructor sets.
            0 -> runAfterDelay(owner as QoeRuntime, generation, action!!)
            1 -> recoverWhipStall(owner as WhipClient, generation)
            else -> throw IllegalArgumentException("MediaWatchdogCoroutine: unknown kind $kind")
        }
    }
}
