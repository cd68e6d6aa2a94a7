/*
 * Keeps prepared QoE upload batches and one authentication backoff row in SQLite. Batches are
 * enqueued already leased to this instance's random session id, or leased later through
 * claimNextBatch, and are then deleted, rescheduled or released. Only the lease holder can
 * reschedule or release. Auth failures raise a suspension from a backoff table and push every
 * batch's next attempt past it. Once the suspension ends, tryAcquireProbe hands one instance a
 * 30-second probe lease. Expired rows are purged on enqueue and claim, and enqueue also evicts
 * batches to cap total payload and batch count.
 */
package qoe

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

internal class QoeOutboxDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "uu_qoe_outbox.db", null, 4),
    OutboxStore {
    /**
     * New random value per instance. Leases written under an earlier instance's id are not treated
     * as this instance's own, so they can be taken only after their claim_until_ms passes.
     */
    val sessionId = UUID.randomUUID().toString()
    /**
     * Builds the version-4 schema directly, so a fresh install never runs onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE qoe_prepared_batch (
                batch_id TEXT PRIMARY KEY,
                payload TEXT NOT NULL,
                event_count INTEGER NOT NULL,
                created_at_ms INTEGER NOT NULL,
                expires_at_ms INTEGER NOT NULL,
                next_attempt_at_ms INTEGER NOT NULL,
                priority INTEGER NOT NULL,
                claim_owner TEXT NOT NULL DEFAULT '',
                claim_until_ms INTEGER NOT NULL DEFAULT 0
            )"""
        )
        db.execSQL("CREATE INDEX qoe_prepared_batch_created_idx ON qoe_prepared_batch(created_at_ms)")
        // Same definition as the version-4 upgrade step, so new and upgraded databases end up with
        // identical state tables.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS qoe_upload_state (
                state_key TEXT PRIMARY KEY,
                auth_failure_count INTEGER NOT NULL DEFAULT 0,
                auth_suspended_until_ms INTEGER NOT NULL DEFAULT 0,
                probe_owner TEXT NOT NULL DEFAULT '',
                probe_until_ms INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )"""
        )
    }

    /**
     * Steps are cumulative and run in order, so a version-1 database passes through all three
     * blocks.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE qoe_prepared_batch ADD COLUMN expires_at_ms INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE qoe_prepared_batch ADD COLUMN next_attempt_at_ms INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE qoe_prepared_batch ADD COLUMN priority INTEGER NOT NULL DEFAULT 0")
            // Backfills older rows: expiry becomes creation plus 86,400,000 ms (24 h), and the
            // next attempt becomes the creation time, so they are due at once.
            db.execSQL("UPDATE qoe_prepared_batch SET expires_at_ms=created_at_ms+?, next_attempt_at_ms=created_at_ms", arrayOf(24L * 60 * 60 * 1000L))
        }
        if (oldVersion < 3) {
            // Defaults mark existing rows as unclaimed (empty owner, lease ending at 0).
            db.execSQL("ALTER TABLE qoe_prepared_batch ADD COLUMN claim_owner TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE qoe_prepared_batch ADD COLUMN claim_until_ms INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS qoe_upload_state (
                state_key TEXT PRIMARY KEY,
                auth_failure_count INTEGER NOT NULL DEFAULT 0,
                auth_suspended_until_ms INTEGER NOT NULL DEFAULT 0,
                probe_owner TEXT NOT NULL DEFAULT '',
                probe_until_ms INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )"""
            )
        }
    }

    /**
     * Inserts the batch already leased to this session, so claimNextBatch elsewhere skips it while
     * the caller uploads. batch.createdAtMs serves as "now" for the lease and for pruning. Returns
     * true only if the row was newly inserted and still exists after pruning. A duplicate batch_id
     * is ignored by CONFLICT_IGNORE (-1), which yields false.
     */
    override fun enqueueBatch(batch: StoredQoeBatch): Boolean {
        val claimedSessionId = sessionId
        val batchId = batch.batchId
        val now = batch.createdAtMs
        val db = writableDatabase
        db.beginTransaction()
        return try {
            val values = ContentValues().apply {
                put("batch_id", batchId)
                put("payload", batch.payload)
                put("event_count", batch.eventCount)
                put("created_at_ms", now)
                put("expires_at_ms", batch.expiresAtMs)
                put("next_attempt_at_ms", batch.nextAttemptAtMs)
                put("priority", batch.priority)
                put("claim_owner", claimedSessionId)
                // Lease lasts 90,000 ms from creation. Example: created at 1,000,000 gives
                // claim_until_ms 1,090,000.
                put("claim_until_ms", now + 90_000L)
            }
            val inserted = db.insertWithOnConflict(
                "qoe_prepared_batch",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
            ) != -1L
            // Runs inside the same transaction. It can delete the new row if the row is already
            // expired or is the lowest-priority, oldest batch when the caps are exceeded.
            pruneBatches(now)
            val claimOwned = inserted && readableDatabase.rawQuery(
                "SELECT 1 FROM qoe_prepared_batch WHERE batch_id=? AND claim_owner=? LIMIT 1",
                arrayOf(batchId, claimedSessionId)
            ).use { it.moveToFirst() }
            // Commits even when the result is false, so the pruning still takes effect.
            db.setTransactionSuccessful()
            claimOwned
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Updates only a row leased by this session, clears the lease and sets the next attempt.
     * Expiry is raised to at least one minute after it. Example: next attempt 1,000,000 with
     * expiry 1,030,000 becomes expiry 1,060,000. True only when exactly one row changed.
     */
    override fun rescheduleBatch(nextAttemptMs: Long, batchId: String): Boolean = writableDatabase.compileStatement(
        "UPDATE qoe_prepared_batch SET next_attempt_at_ms=?,expires_at_ms=MAX(expires_at_ms,?),claim_owner='',claim_until_ms=0 WHERE batch_id=? AND claim_owner=?"
    ).use {
        it.bindLong(1, nextAttemptMs)
        // Saturating add: near Long.MAX_VALUE the bound is clamped instead of wrapping negative.
        it.bindLong(
            2,
            if (nextAttemptMs > Long.MAX_VALUE - 60_000L) Long.MAX_VALUE else nextAttemptMs + 60_000L
        )
        it.bindString(3, batchId)
        it.bindString(4, sessionId)
        it.executeUpdateDelete() == 1
    }

    /**
     * Deletes by id alone, whoever holds the lease.
     */
    override fun deleteBatch(batchId: String) {
        writableDatabase.delete("qoe_prepared_batch", "batch_id=?", arrayOf(batchId))
    }

    /**
     * A missing state row reads as zero failures and no suspension.
     */
    override fun getAuthState(): AuthState {
        val db = readableDatabase
        return db.rawQuery(
            "SELECT auth_failure_count,auth_suspended_until_ms FROM qoe_upload_state WHERE state_key=?",
            arrayOf("authentication")
        ).use {
            if (!it.moveToFirst()) AuthState(0, 0) else AuthState(it.getInt(0), it.getLong(1))
        }
    }

    /**
     * Raises the failure count by one and chooses the backoff by count, clamped to the table's
     * last entry. Example: backoffs [1000, 5000, 30000] and a prior count of 4 give count 5, index
     * 2 and a 30,000 ms suspension. An empty table makes coerceIn throw.
     */
    override fun recordAuthFailure(nowMs: Long, backoffsMs: LongArray): AuthState = writableDatabase.run {
        beginTransaction()
        try {
            val failureCount = (loadAuthState(this).failureCount + 1).coerceAtMost(Int.MAX_VALUE)
            val backoffMs = backoffsMs[(failureCount - 1).coerceIn(0, backoffsMs.size - 1)]
            val suspendedUntilMs = if (nowMs > Long.MAX_VALUE - backoffMs) Long.MAX_VALUE else backoffMs + nowMs
            val state = AuthState(failureCount, suspendedUntilMs)
            // Replaces the whole row, which also drops any probe lease.
            insertWithOnConflict("qoe_upload_state", null, ContentValues().apply {
                put("state_key", "authentication")
                put("auth_failure_count", failureCount)
                put("auth_suspended_until_ms", suspendedUntilMs)
                put("probe_owner", "")
                put("probe_until_ms", 0L)
                put("updated_at_ms", nowMs)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            // Every batch waits at least until the suspension ends and stays unexpired for one
            // more minute. All leases, other sessions' included, are cleared.
            execSQL(
                "UPDATE qoe_prepared_batch SET next_attempt_at_ms=MAX(next_attempt_at_ms,?),expires_at_ms=MAX(expires_at_ms,?),claim_owner='',claim_until_ms=0",
                arrayOf(
                    suspendedUntilMs,
                    if (suspendedUntilMs > Long.MAX_VALUE - 60_000L) Long.MAX_VALUE else suspendedUntilMs + 60_000L
                )
            )
            setTransactionSuccessful()
            state
        } finally {
            endTransaction()
        }
    }

    /**
     * Only updates an existing row. When no row exists, the state already reads as zero.
     */
    override fun clearAuthState() {
        val now = System.currentTimeMillis()
        writableDatabase.update(
            "qoe_upload_state",
            ContentValues().apply {
                put("auth_failure_count", 0)
                put("auth_suspended_until_ms", 0L)
                put("probe_owner", "")
                put("probe_until_ms", 0L)
                put("updated_at_ms", now)
            },
            "state_key=?",
            arrayOf("authentication")
        )
    }

    /**
     * Grants the probe only if failures are above zero, the suspension is over, and the lease is
     * free, expired or already this session's. Renewing its own lease pushes the end 30,000 ms
     * past nowMs. With zero failures it returns false.
     */
    override fun tryAcquireProbe(nowMs: Long): Boolean = writableDatabase.run {
        beginTransaction()
        try {
            // Makes sure the row exists so the UPDATE has a target. An existing row is left
            // untouched.
            insertWithOnConflict("qoe_upload_state", null, ContentValues().apply {
                put("state_key", "authentication")
                put("updated_at_ms", nowMs)
            }, SQLiteDatabase.CONFLICT_IGNORE)
            execSQL(
                "UPDATE qoe_upload_state SET probe_owner=?,probe_until_ms=?,updated_at_ms=? WHERE state_key=? AND auth_failure_count>0 AND auth_suspended_until_ms<=? AND (probe_owner='' OR probe_until_ms<=? OR probe_owner=?)",
                arrayOf(
                    sessionId,
                    if (nowMs > Long.MAX_VALUE - 30_000L) Long.MAX_VALUE else nowMs + 30_000L,
                    nowMs,
                    "authentication",
                    nowMs,
                    nowMs,
                    sessionId
                )
            )
            // Reads the row back so the result reflects the stored lease rather than whether the
            // UPDATE matched.
            val acquired = rawQuery(
                "SELECT 1 FROM qoe_upload_state WHERE state_key=? AND probe_owner=? AND probe_until_ms>?",
                arrayOf("authentication", sessionId, nowMs.toString())
            ).use { it.moveToFirst() }
            setTransactionSuccessful()
            acquired
        } finally {
            endTransaction()
        }
    }

    /**
     * Purges expired rows, then picks the due batch that is free, lease-expired or already this
     * session's. Order is highest priority, then earliest next attempt, then oldest. It then
     * leases that batch for 90,000 ms and returns the values read before the lease was written.
     */
    override fun claimNextBatch(nowMs: Long): StoredQoeBatch? = writableDatabase.run {
        val claimOwner = sessionId
        beginTransaction()
        try {
            // Strict less-than keeps a batch whose expiry equals nowMs claimable.
            delete("qoe_prepared_batch", "expires_at_ms < ?", arrayOf(nowMs.toString()))
            val batch = rawQuery(
                "SELECT batch_id,payload,event_count,created_at_ms,expires_at_ms,next_attempt_at_ms,priority FROM qoe_prepared_batch WHERE next_attempt_at_ms<=? AND (claim_owner='' OR claim_until_ms<=? OR claim_owner=?) ORDER BY priority DESC,next_attempt_at_ms,created_at_ms LIMIT 1",
                arrayOf(nowMs.toString(), nowMs.toString(), claimOwner)
            ).use {
                if (!it.moveToFirst()) return@use null
                StoredQoeBatch(
                    it.getString(0),
                    it.getString(1),
                    it.getInt(2),
                    it.getLong(3),
                    it.getLong(4),
                    it.getLong(5),
                    it.getInt(6)
                )
            }
            batch?.let {
                execSQL(
                    "UPDATE qoe_prepared_batch SET claim_owner=?,claim_until_ms=? WHERE batch_id=?",
                    arrayOf(claimOwner, nowMs + 90_000L, it.batchId)
                )
            }
            setTransactionSuccessful()
            batch
        } finally {
            endTransaction()
        }
    }

    /**
     * Like rescheduleBatch it clears the lease, but it leaves expiry alone. A next attempt past
     * expiry means the row is purged before it is retried.
     */
    override fun releaseBatch(nextAttemptMs: Long, batchId: String): Boolean = writableDatabase.update(
        "qoe_prepared_batch",
        ContentValues().apply {
            put("next_attempt_at_ms", nextAttemptMs)
            put("claim_owner", "")
            put("claim_until_ms", 0L)
        },
        "batch_id=? AND claim_owner=?",
        arrayOf(batchId, sessionId)
    ) == 1

    /**
     * Earliest next attempt among unexpired batches that are not leased by another session. The
     * value may already be past, meaning a batch is due now. MIN over no rows yields NULL,
     * returned as null.
     */
    override fun findNextAttemptMs(nowMs: Long): Long? = readableDatabase.rawQuery(
        "SELECT MIN(next_attempt_at_ms) FROM qoe_prepared_batch WHERE expires_at_ms>=? AND (claim_owner='' OR claim_until_ms<=? OR claim_owner=?)",
        arrayOf(nowMs.toString(), nowMs.toString(), sessionId)
    ).use { if (!it.moveToFirst() || it.isNull(0)) null else it.getLong(0) }

    /**
     * Deletes rows that expired before nowMs, then evicts one row per loop pass. Each pass re-runs
     * both aggregate queries. Payload size counts the payload's bytes once cast to BLOB, not its
     * characters.
     */
    fun pruneBatches(nowMs: Long) {
        writableDatabase.delete("qoe_prepared_batch", "expires_at_ms < ?", arrayOf(nowMs.toString()))
        // Evict the lowest-priority, oldest batch while the outbox holds more than 10 MiB of payload or 1000 batches.
        while (readableDatabase.rawQuery(
                "SELECT COALESCE(SUM(LENGTH(CAST(payload AS BLOB))),0) FROM qoe_prepared_batch", null
            ).use { it.moveToFirst(); it.getLong(0) } > 10_485_760L ||
            readableDatabase.rawQuery(
                "SELECT COUNT() FROM qoe_prepared_batch", null
            ).use { it.moveToFirst(); it.getLong(0) } > 1000L
        ) writableDatabase.execSQL(
            "DELETE FROM qoe_prepared_batch WHERE batch_id=(SELECT batch_id FROM qoe_prepared_batch ORDER BY priority ASC,created_at_ms ASC LIMIT 1)"
        )
    }

    companion object {
        @JvmStatic
        fun loadAuthState(database: SQLiteDatabase): AuthState = database.rawQuery(
            "SELECT auth_failure_count,auth_suspended_until_ms FROM qoe_upload_state WHERE state_key=?",
            arrayOf("authentication")
        ).use {
            if (!it.moveToFirst()) AuthState(0, 0) else AuthState(it.getInt(0), it.getLong(1))
        }
    }
}
