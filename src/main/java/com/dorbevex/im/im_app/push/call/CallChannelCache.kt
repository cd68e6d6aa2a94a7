/*
 * Remembers recently canceled call ids so that later arrivals for the same id can be recognized as
 * stale. Entries live at most 60 seconds, and at most 10 are kept, with the oldest insertion
 * evicted first. Every public read and write takes the object's lock and purges expired entries
 * before acting.
 */
package com.dorbevex.im.im_app.push.call

import com.dorbevex.im.im_app.push.PushLog
import java.util.LinkedHashMap

/**
 * 最近取消的 callId 缓存（TTL 60s / 上限 10 条）。
 */
internal object CallChannelCache {

    private const val SCOPE = "CallCache"
    private const val TTL_MS = 60_000L
    private const val MAX_SIZE = 10

    /** LinkedHashMap 默认按插入顺序；超 MAX_SIZE 时 evict 最早一条。 */
    private val canceled = LinkedHashMap<String, Long>()

    /** 标记 callId 已取消。callId 为空跳过。 */
    @Synchronized
    fun markCanceled(channelId: String) {
        if (channelId.isEmpty()) return
        purgeExpired()
        // 重复 mark 时移除旧条目再插入，刷新插入顺序保证 FIFO 淘汰时不会误杀刚 mark 的 entry
        canceled.remove(channelId)
        canceled[channelId] = System.currentTimeMillis()
        // Runs at most once, since the map held no more than MAX_SIZE entries before this insert.
        while (canceled.size > MAX_SIZE) {
            val oldest = canceled.keys.firstOrNull() ?: break
            canceled.remove(oldest)
        }
        PushLog.i(SCOPE, "markCanceled: channelId=$channelId size=${canceled.size}")
    }

    /**
     * 查询 callId 是否已被取消且未过期。命中即视为陈旧 offline 包应 drop。
     */
    fun isCanceled(channelId: String): Boolean {
        // Empty ids return before the lock is taken and are never a hit.
        if (channelId.isEmpty()) return false
        synchronized(this) {
            purgeExpired()
            val hit = canceled.containsKey(channelId)
            PushLog.i(SCOPE, "isCanceled: channelId=$channelId hit=$hit (size=${canceled.size})")
            return hit
        }
    }

    /** 清空全部 entry。 */
    @Synchronized
    fun clear() {
        val n = canceled.size
        canceled.clear()
        PushLog.i(SCOPE, "clear: cleared $n entries")
    }

    private fun purgeExpired() {
        val now = System.currentTimeMillis()
        val it = canceled.entries.iterator()
        var n = 0
        while (it.hasNext()) {
            // Expiry is strict: an entry marked at t=0 is still a hit at t=60000 ms and is removed
            // at t=60001.
            if (now - it.next().value > TTL_MS) {
                it.remove()
                n++
            }
        }
        if (n > 0) PushLog.i(SCOPE, "purgeExpired: 移除 $n 条过期 entry")
    }
}
