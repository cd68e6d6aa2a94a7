/*
 * Keeps queued upload events in one SQLite database, opened on first use through a helper that
 * builds the schema and wipes it whenever the schema version changes. inTransaction,
 * runCriticalSection and recordLogEventDropped each open their own transaction on the writable
 * database and end it in a finally block, so a throw rolls back what ran inside. loadEvents
 * instead takes the database from its caller, so it can run inside an inTransaction task. It first
 * resolves the TransportContext to its row id with findTransportContextId and then reads only that
 * context's events.
 */
package app.callbacks

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import com.google.android.datatransport.Encoding
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.datatransport.runtime.time.Clock
import com.google.android.datatransport.runtime.util.PriorityMapping
import javax.inject.Provider

/**
 * SQLite store of events waiting for upload, their transport contexts, chunked payloads, metadata
 * and drop counts. It also serves as the synchronization guard: a critical section runs inside
 * one database transaction.
 */
class EventStore(
    context: Context,
    @JvmField val clock: Clock,
    @JvmField val config: EventStoreConfig,
    @JvmField val packageNameProvider: Provider<String>,
) : SynchronizationGuard {

    /**
     * Nothing is opened when the store is constructed; the file is created, configured and
     * possibly upgraded on the first getDatabase call.
     */
    private val helper = object : SQLiteOpenHelper(context, DATABASE_NAME, null, SCHEMA_VERSION) {
        override fun onConfigure(db: SQLiteDatabase) {
            // SQLite leaves foreign keys off unless they are enabled, so without this the ON
            // DELETE CASCADE clauses would not remove an event's metadata and payload rows, or a
            // context's events.
            db.setForeignKeyConstraintsEnabled(true)
        }

        override fun onCreate(db: SQLiteDatabase) {
            for (statement in CREATE_STATEMENTS) {
                db.execSQL(statement)
            }
            // The metrics window of a fresh store starts when the store is created.
            val state = ContentValues()
            state.put("last_metrics_upload_ms", clock.time)
            db.insert("global_log_event_state", null, state)
        }

        // Any version change, whatever the old and new numbers, drops every table and recreates it
        // empty, so stored events and drop counts are lost.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // TABLES lists dependent tables before the tables they reference.
            for (table in TABLES) {
                db.execSQL("DROP TABLE IF EXISTS $table")
            }
            onCreate(db)
        }
    }

    /**
     * SQLiteOpenHelper caches the open connection, so every store method works on the same
     * database object.
     */
    fun getDatabase(): SQLiteDatabase = helper.writableDatabase

    /** Runs the task on the database in one transaction, committing only if it returns normally. */
    fun inTransaction(task: CallTask): Any? {
        val database = getDatabase()
        database.beginTransaction()
        try {
            // The task receives the SQLiteDatabase itself as its argument.
            val result = task.apply(database)
            database.setTransactionSuccessful()
            return result
        } finally {
            database.endTransaction()
        }
    }

    override fun <T> runCriticalSection(section: SynchronizationGuard.CriticalSection<T>): T {
        // The section gets no database; store calls it makes that begin their own transaction nest
        // inside this one, and a throw anywhere rolls back all of them.
        val database = getDatabase()
        database.beginTransaction()
        try {
            val result = section.execute()
            database.setTransactionSuccessful()
            return result
        } finally {
            database.endTransaction()
        }
    }

    /** Adds count to the drop counter of this log source and reason, creating the row if needed. */
    fun recordLogEventDropped(count: Long, reason: LogEventDropped.Reason, logSource: String) {
        val database = getDatabase()
        database.beginTransaction()
        try {
            // reason.number is bound as text for the query but as a number in the UPDATE and
            // insert below.
            val args = arrayOf(logSource, reason.number.toString())
            val cursor = database.rawQuery(
                "SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", args
            )
            // The primary key (log_source, reason) allows at most one row, so one step of the
            // cursor tells whether it exists; the cursor is closed even if that step throws.
            val exists = try {
                cursor.moveToNext()
            } finally {
                cursor.close()
            }
            if (exists) {
                // An existing count of 5 with count 3 becomes 8.
                database.execSQL(
                    "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
                    arrayOf<Any>(count, logSource, reason.number)
                )
            } else {
                // A new pair starts its counter at count itself.
                val values = ContentValues()
                values.put("log_source", logSource)
                values.put("reason", reason.number)
                values.put("events_dropped_count", count)
                database.insert("log_event_dropped", null, values)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /** Reads up to limit stored events of the context, oldest rows first; metadata is not attached. */
    fun loadEvents(database: SQLiteDatabase, context: TransportContext, limit: Int): ArrayList<PersistedEvent> {
        val events = ArrayList<PersistedEvent>()
        // An unknown context returns the empty list without querying the events table.
        val contextId = findTransportContextId(database, context) ?: return events
        // limit becomes the SQL LIMIT clause, so 200 returns at most 200 rows.
        val cursor = database.query(
            "events",
            arrayOf("_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload", "code", "inline"),
            "context_id = ?",
            arrayOf(contextId.toString()),
            null,
            null,
            null,
            limit.toString()
        )
        try {
            // The events list ends up holding whatever the adapter adds while reading the cursor,
            // which is closed even if the adapter throws.
            CallbackAdapter(this, events, context, 1).apply(cursor)
        } finally {
            cursor.close()
        }
        return events
    }

    companion object {
        private const val DATABASE_NAME = "dispatch_events.db"
        /**
         * Raising this number makes onUpgrade run on the next open, erasing all stored data.
         */
        private const val SCHEMA_VERSION = 1

        private val TABLES = arrayOf(
            "event_metadata", "event_payloads", "events", "transport_contexts", "log_event_dropped",
            "global_log_event_state"
        )

        /**
         * The statements run in this order, so each referenced table exists before the table whose
         * foreign key points at it; event_payloads keys chunks by sequence_num within an event.
         */
        private val CREATE_STATEMENTS = arrayOf(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, next_request_ms INTEGER NOT NULL, extras TEXT)",
            "CREATE UNIQUE INDEX contexts_backend_priority_extras ON transport_contexts (backend_name, priority, extras)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, " +
                "transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL, " +
                "payload BLOB NOT NULL, code INTEGER, num_attempts INTEGER NOT NULL, payload_encoding TEXT, " +
                "inline BOOLEAN NOT NULL DEFAULT 1, " +
                "FOREIGN KEY (context_id) REFERENCES transport_contexts(_id) ON DELETE CASCADE)",
            "CREATE INDEX events_backend_id ON events (context_id)",
            "CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, " +
                "name TEXT NOT NULL, value TEXT NOT NULL, " +
                "FOREIGN KEY (event_id) REFERENCES events(_id) ON DELETE CASCADE)",
            "CREATE TABLE event_payloads (sequence_num INTEGER NOT NULL, event_id INTEGER NOT NULL, " +
                "bytes BLOB NOT NULL, FOREIGN KEY (event_id) REFERENCES events(_id) ON DELETE CASCADE, " +
                "PRIMARY KEY (sequence_num, event_id))",
            "CREATE TABLE log_event_dropped (log_source VARCHAR(45) NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count BIGINT NOT NULL, PRIMARY KEY (log_source, reason))",
            "CREATE TABLE global_log_event_state (last_metrics_upload_ms BIGINT PRIMARY KEY)",
        )

        /** Encoding assumed for rows stored without one. */
        @JvmField
        val DEFAULT_ENCODING: Encoding = Encoding.of("proto")

        /**
         * The row id of the context with the same backend name, priority and extras (stored as
         * Base64 with flag 0), or null when there is none.
         */
        @JvmStatic
        fun findTransportContextId(database: SQLiteDatabase, context: TransportContext): Long? {
            val selection = StringBuilder("backend_name = ? and priority = ?")
            val args = ArrayList<String>()
            args.add(context.backendName)
            // Priority is compared as its PriorityMapping integer, the form stored in the INTEGER
            // column.
            args.add(PriorityMapping.toInt(context.priority).toString())
            val extras = context.extras
            // A null extras needs "is null", because "= ?" never matches a NULL column in SQL.
            if (extras != null) {
                selection.append(" and extras = ?")
                // The match is textual, so the stored extras must be exactly this Base64 text,
                // line breaks included.
                args.add(Base64.encodeToString(extras, 0))
            } else {
                selection.append(" and extras is null")
            }
            val cursor = database.query(
                "transport_contexts", arrayOf("_id"), selection.toString(), args.toTypedArray(),
                null, null, null
            )
            try {
                // Only the first matching row is read.
                return if (cursor.moveToNext()) cursor.getLong(0) else null
            } finally {
                cursor.close()
            }
        }

        /**
         * Formats event ids as an SQL list such as "(3,7,12)". Elements are PersistedEvents or
         * numeric ids, so only digits and commas reach the SQL text.
         */
        @JvmStatic
        fun toIdList(events: Iterable<*>): String {
            // Ids 3, 7 and 12 give "(3,7,12)"; an empty iterable gives "()".
            val builder = StringBuilder("(")
            val iterator = events.iterator()
            while (iterator.hasNext()) {
                val element = iterator.next()
                // Any element that is neither a PersistedEvent nor a Number fails the cast and
                // throws.
                builder.append(if (element is PersistedEvent) element.id else (element as Number).toLong())
                // The comma goes only between elements, never after the last one.
                if (iterator.hasNext()) {
                    builder.append(',')
                }
            }
            builder.append(')')
            return builder.toString()
        }
    }
}
