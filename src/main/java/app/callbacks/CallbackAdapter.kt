/*
 * Backs many unrelated callback interfaces with one class: each entry point casts the untyped
 * fields owner, payload and arg to what that callback needs, and only apply and attachCompleter
 * also branch on kind. The largest path stores transport events in SQLite. execute, built by the
 * secondary constructor, writes an event through a kind 0 adapter inside store.inTransaction and
 * then schedules upload work, while the other apply branches read events back from a cursor or
 * build client metrics from one. invoke reacts to WHIP connection states by moving the call core's
 * connection state, and on capture failures it quarantines the publisher through
 * PublisherRegistry, whose fields are touched here only under PublisherRegistry.LOCK. The
 * remaining methods bridge permission results, Sentry scopes, CameraX surfaces and extensions,
 * Media3 track info and listeners, and location-settings failures.
 */
package app.callbacks

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.util.Log
import android.view.Surface
import com.google.android.datatransport.Encoding
import com.google.android.datatransport.runtime.EncodedPayload
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import com.google.android.datatransport.runtime.firebase.transport.GlobalMetrics
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.firebase.transport.LogSourceMetrics
import com.google.android.datatransport.runtime.firebase.transport.StorageMetrics
import com.google.android.datatransport.runtime.firebase.transport.TimeWindow
import com.google.android.datatransport.runtime.logging.Logging
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.datatransport.runtime.util.PriorityMapping
import androidx.camera.core.CameraProvider
import androidx.camera.core.DynamicRange
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.extensions.internal.ClientVersion
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.util.Consumer
import app.rtc3.ConnectionState
import app.rtc3.ForwardingCallback
import app.rtc3.QuarantineReaper
import app.rtc3.CallbackDispatcher
import app.rtc3.WhipClient
import app.rtc3.WhipHelper
import app.rtc4.CaptureRecoveryTask
import app.rtc4.ConnectedState
import app.rtc4.Sentinel
import app.rtc4.CircuitRebuildTask
import app.rtc4.InteractiveFailureContext
import app.rtc4.RoomPublishController
import app.rtc4.RemoteStreamEvent
import app.rtc4.RtcCallCore
import app.rtcpublish.PublisherRegistry
import app.rtcpublish.QuarantineDecision
import androidx.media3.common.TrackGroup
import com.apparence.camerawesome.cameraX.CameraXState
import com.google.common.collect.ImmutableList
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.OnFailureListener
import errorhandling.ErrorCallback
import transport.support.ConnectionSupport
import helpers.LocationSettingsHelper
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.Scope
import io.sentry.ScopesAdapter
import io.sentry.SentryLevel
import io.sentry.android.core.internal.gestures.SentryGestureListener
import java.util.Arrays
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import app.call.ui.ActionTask
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import trackselection.TrackInfo
import trackselection.TrackInfoFactory
import transport.dispatch.DispatchRuntime
import transportmetrics.SourceMetrics
import unnamed.StringFormat

/**
 * Each interface method gives owner, payload and arg its own meaning and casts them unchecked. An
 * instance must therefore be built with the objects its intended callback expects, and a wrong
 * type shows up only as a ClassCastException when that callback fires. kind is read only by apply
 * and attachCompleter. In apply, 0 writes an event, 1 reads events and any other value builds
 * metrics.
 */
class CallbackAdapter(
    @JvmField val owner: Any?,
    @JvmField val payload: Any?,
    @JvmField val arg: Any?,
    @JvmField val kind: Int
) : CallTask, CallbackToFutureAdapter.Resolver<Any?>, TrackInfoFactory, OnFailureListener,
    Scope.IWithTransaction, ActivityResultCallback<Any?>, Preview.SurfaceProvider, Consumer<Any>, SynchronizationGuard.CriticalSection<Any?>,
    (ConnectionState, String?, Map<String, Any?>?) -> Unit {

    /**
     * Built for the scheduling path. The event goes to payload and the context to arg, the reverse
     * of the parameter order, because execute reads them from those fields. execute never reads
     * the kind 14 value.
     */
    constructor(owner: DispatchRuntime, context: TransportContext, event: EventInternal) :
        this(owner, event, context, 14)

    override fun onActivityResult(o: Any?) {
        val registrationRef = owner as Ref.ObjectRef<*>
        val answered = payload as Ref.BooleanRef
        val result = arg as MethodChannel.Result
        val outcome = o as ActivityResult
        // The launcher is unregistered before the answered check, so it is released on every
        // result, including a late duplicate.
        val registration = registrationRef.element as ActivityResultLauncher<*>?
        registration?.unregister()
        // Only a result code of -1 counts as granted; every other code answers false.
        val granted: Boolean = outcome.resultCode == -1
        // The shared BooleanRef makes the reply happen at most once, since a MethodChannel.Result
        // may be answered only a single time; a second delivery returns without replying.
        if (answered.element) {
            return
        }
        answered.element = true
        result.success(granted)
    }

    /**
     * The gesture listener's scope callback: binds the listener's transaction (arg) to the scope
     * (payload) only when the scope has none yet, so a transaction bound by hand is not replaced.
     */
    override fun accept(transaction: ITransaction?) {
        val scope = payload as IScope
        val activeTransaction = arg as ITransaction
        if (transaction == null) {
            scope.setTransaction(activeTransaction)
        } else {
            // The existing transaction is kept, and only a debug message naming the rejected
            // transaction is logged.
            ScopesAdapter.getInstance().options.logger.log(
                SentryLevel.DEBUG,
                "Transaction '%s' won't be bound to the Scope since there's one already in there.",
                activeTransaction.name
            )
        }
    }

    /**
     * Runs inside a database call, with the SQLiteDatabase or Cursor supplied as o, and switches
     * on kind. Kind 0 returns the new event row id or -1. Kind 1 fills the list in payload and
     * returns null. Any other kind returns the built ClientMetrics.
     */
    override fun apply(o: Any?): Any? {
        val kind = kind
        // CACHE_FULL is read once because two branches use it: the insert branch for the storage
        // limit and the metrics branch for reason code 2.
        val cacheFull = LogEventDropped.Reason.CACHE_FULL
        val arg = arg
        val payload = payload
        val owner = owner
        when (kind) {
            0 -> {
                val store = owner as EventStore
                val event = payload as EventInternal
                val encodedPayload = event.encodedPayload
                val transportName = event.transportName
                val context = arg as TransportContext
                val database = o as SQLiteDatabase
                val initialValue: Int = 0
                // The database size is page_count times page_size; for example, 100 pages of 4096
                // bytes give 409600 bytes. At or above maxStorageSizeInBytes the event is not
                // written.
                val pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val byteSize = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount
                val config = store.config
                val result: Long
                if (byteSize >= config.maxStorageSizeInBytes) {
                    // One dropped event with reason CACHE_FULL is recorded against the transport
                    // name, -1 is returned instead of a row id, and nothing is inserted.
                    store.recordLogEventDropped(1L, cacheFull, transportName)
                    result = -1L
                } else {
                    // A matching transport context row is reused. Otherwise a new row is inserted
                    // with next_request_ms 0 and, when extras are present, the extras stored as
                    // Base64 text with default flags.
                    val existingId: Long? = EventStore.findTransportContextId(database, context)
                    val contextId: Long
                    if (existingId != null) {
                        contextId = existingId
                    } else {
                        val values = ContentValues()
                        values.put("backend_name", context.backendName)
                        values.put("priority", PriorityMapping.toInt(context.priority))
                        values.put("next_request_ms", initialValue)
                        val extras = context.extras
                        if (extras != null) {
                            values.put("extras", Base64.encodeToString(extras, 0))
                        }
                        contextId = database.insert("transport_contexts", null, values)
                    }
                    val maxBlob = config.maxBlobByteSizePerRow
                    val bytes = encodedPayload.bytes
                    // Payloads larger than one row are split into event_payloads chunks.
                    val inline: Boolean = bytes.size <= maxBlob
                    val values = ContentValues()
                    values.put("context_id", contextId)
                    values.put("transport_name", transportName)
                    values.put("timestamp_ms", event.eventMillis)
                    values.put("uptime_ms", event.uptimeMillis)
                    values.put("payload_encoding", encodedPayload.encoding.name)
                    values.put("code", event.code)
                    values.put("num_attempts", initialValue)
                    // The inline flag tells the reader in kind 1 whether the payload column holds
                    // the bytes or an empty array, with the real bytes in event_payloads.
                    values.put("inline", inline)
                    values.put("payload", if (inline) bytes else ByteArray(0))
                    val eventId = database.insert("events", null, values)
                    if (!inline) {
                        // Chunks are cut into maxBlob-sized pieces numbered from 1. For 2500 bytes
                        // and maxBlob 1000, ceil(2.5) = 3 rows hold bytes 0-999, 1000-1999 and
                        // 2000-2499, with sequence_num 1, 2 and 3.
                        val chunkCount = Math.ceil(bytes.size.toDouble() / maxBlob).toInt()
                        for (sequence in 1..chunkCount) {
                            val chunk = Arrays.copyOfRange(bytes, (sequence - 1) * maxBlob, Math.min(sequence * maxBlob, bytes.size))
                            val chunkValues = ContentValues()
                            chunkValues.put("event_id", eventId)
                            chunkValues.put("sequence_num", sequence)
                            chunkValues.put("bytes", chunk)
                            database.insert("event_payloads", null, chunkValues)
                        }
                    }
                    // Each metadata entry becomes its own event_metadata row keyed by the new
                    // event id; an empty map adds no rows.
                    for (entry in Collections.unmodifiableMap(event.metadata).entries) {
                        val metadataValues = ContentValues()
                        metadataValues.put("event_id", eventId)
                        metadataValues.put("name", entry.key as String?)
                        metadataValues.put("value", entry.value as String?)
                        database.insert("event_metadata", null, metadataValues)
                    }
                    result = eventId
                }
                return result
            }
            1 -> {
                val store = owner as EventStore
                @Suppress("UNCHECKED_CAST")
                val list = payload as ArrayList<PersistedEvent>
                val context = arg as TransportContext
                // Cursor columns are read by position: 0 id, 1 transport_name, 2 timestamp, 3
                // uptime, 4 payload encoding, 5 inline payload, 6 code, 7 inline flag. The query
                // that feeds this cursor must keep that order.
                val cursor = o as Cursor
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    val inline = if (cursor.getInt(7) != 0) 1 else 0
                    // builder() starts with an empty metadata map.
                    val builder = EventInternal.builder()
                    val transportName = cursor.getString(1)
                        ?: throw NullPointerException("Null transportName")
                    builder.setTransportName(transportName)
                    builder.setEventMillis(cursor.getLong(2))
                    builder.setUptimeMillis(cursor.getLong(3))
                    if (inline != 0) {
                        val encodingName = cursor.getString(4)
                        // A null encoding name falls back to EventStore.DEFAULT_ENCODING, the same
                        // as in the chunked branch.
                        val encoding = if (encodingName == null) EventStore.DEFAULT_ENCODING else Encoding.of(encodingName)
                        val blob = cursor.getBlob(5)
                        builder.setEncodedPayload(EncodedPayload(encoding, blob))
                    } else {
                        val encodingName = cursor.getString(4)
                        val encoding = if (encodingName == null) EventStore.DEFAULT_ENCODING else Encoding.of(encodingName)
                        // Chunked payloads are fetched per event in a separate query ordered by
                        // sequence_num, so the chunks come back in the order they were written.
                        val chunkCursor = store.getDatabase()
                            .query(
                                "event_payloads", arrayOf("bytes"), "event_id = ?",
                                arrayOf(id.toString()), null, null, "sequence_num"
                            )
                        val bytes: ByteArray
                        try {
                            val chunks = ArrayList<ByteArray>()
                            var total = 0
                            while (chunkCursor.moveToNext()) {
                                val blob = chunkCursor.getBlob(0)
                                chunks.add(blob)
                                total += blob.size
                            }
                            // Chunks are copied back to back: sizes 1000, 1000 and 500 give a
                            // 2500-byte array filled at offsets 0, 1000 and 2000. An event with no
                            // chunk rows ends up with an empty payload.
                            bytes = ByteArray(total)
                            var offset = 0
                            for (index in 0 until chunks.size) {
                                val chunk = chunks[index]
                                System.arraycopy(chunk, 0, bytes, offset, chunk.size)
                                offset += chunk.size
                            }
                        } finally {
                            // The chunk cursor is closed even when reading a blob throws.
                            chunkCursor.close()
                        }
                        builder.setEncodedPayload(EncodedPayload(encoding, bytes))
                    }
                    // A null code column leaves the builder's code unset.
                    if (!cursor.isNull(6)) {
                        builder.setCode(cursor.getInt(6))
                    }
                    val event = builder.build()
                    // Each event is paired with its row id and with the single context from arg,
                    // so every event read in this pass is attributed to that context.
                    list.add(PersistedEvent(id, context, event))
                }
                return null
            }
            else -> {
                val store = owner as EventStore
                @Suppress("UNCHECKED_CAST")
                val map = payload as HashMap<String, MutableList<LogEventDropped>>
                val builder = arg as ClientMetrics.Builder
                val cursor = o as Cursor
                // Each row gives a log source in column 0, a numeric drop reason in column 1 and a
                // count in column 2.
                while (cursor.moveToNext()) {
                    val source = cursor.getString(0)
                    val reasonCode = cursor.getInt(1)
                    var reason = LogEventDropped.Reason.REASON_UNKNOWN
                    // Codes 1 to 6 map to fixed reasons. Code 0 ends as REASON_UNKNOWN silently,
                    // and any other unlisted code ends as REASON_UNKNOWN with a debug log.
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = LogEventDropped.Reason.MESSAGE_TOO_OLD
                        } else if (reasonCode == 2) {
                            reason = cacheFull
                        } else if (reasonCode == 3) {
                            reason = LogEventDropped.Reason.PAYLOAD_TOO_BIG
                        } else if (reasonCode == 4) {
                            reason = LogEventDropped.Reason.MAX_RETRIES_REACHED
                        } else if (reasonCode == 5) {
                            reason = LogEventDropped.Reason.INVALID_PAYLOD
                        } else if (reasonCode == 6) {
                            reason = LogEventDropped.Reason.SERVER_ERROR
                        } else {
                            Logging.d(
                                "SQLiteEventStore",
                                "%d is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN",
                                reasonCode
                            )
                        }
                    }
                    val count = cursor.getLong(2)
                    // Several rows for one source accumulate in a single list, so one
                    // LogSourceMetrics is built per source.
                    if (!map.containsKey(source)) {
                        map[source] = ArrayList()
                    }
                    map[source]!!.add(LogEventDropped.newBuilder().setEventsDroppedCount(count).setReason(reason).build())
                }
                // One LogSourceMetrics is added per source, carrying every drop entry collected
                // for it. Because payload is filled in place, entries already in the map before
                // the call are included too.
                for (entry in map.entries) {
                    val defaultCount = SourceMetrics.DEFAULT_COUNT
                    ArrayList<Any?>()
                    val key = entry.key
                    val events = Collections.unmodifiableList(entry.value)
                    builder.addLogSourceMetrics(LogSourceMetrics.newBuilder().setLogSource(key).setLogEventDroppedList(events).build())
                }
                // The metrics window runs from the stored last upload time to the clock's current
                // time; for example, last upload 1000 and now 5000 give the window 1000 to 5000.
                val now = store.clock.time
                val database = store.getDatabase()
                // The state read runs in its own transaction. It is marked successful only if the
                // read and the window build finish, and endTransaction runs in every case.
                database.beginTransaction()
                val window: TimeWindow
                try {
                    val stateCursor = database.rawQuery(
                        "SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1",
                        arrayOf<String>()
                    )
                    try {
                        stateCursor.moveToNext()
                        val lastUpload = stateCursor.getLong(0)
                        window = TimeWindow.newBuilder().setStartMs(lastUpload).setEndMs(now).build()
                    } finally {
                        stateCursor.close()
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                builder.setWindow(window)
                val pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val byteSize = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount
                // The current size uses the same page arithmetic as the insert branch, but the
                // reported maximum comes from EventStoreConfig.DEFAULT, not from store.config.
                val maxSize = EventStoreConfig.DEFAULT.maxStorageSizeInBytes
                val storageMetrics = StorageMetrics.newBuilder().setCurrentCacheSizeBytes(byteSize).setMaxCacheSizeBytes(maxSize).build()
                builder.setGlobalMetrics(GlobalMetrics.newBuilder().setStorageMetrics(storageMetrics).build())
                // The app namespace is the value of the store's package name provider.
                builder.setAppNamespace(store.packageNameProvider.get())
                return builder.build()
            }
        }
    }

    /**
     * Bridges a future into the CallbackToFutureAdapter completer. The returned string serves only
     * as the adapter future's debug label.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        return when (kind) {
            // Kinds 3 and 4 are the GL-renderer start of the two surface processors, which the
            // served CameraX (DefaultSurfaceProcessor/DualSurfaceProcessor.initGlRenderer) runs itself.
            3, 4 -> throw UnsupportedOperationException("initGlRenderer runs inside CameraX")
            else -> {
                // The served ExtensionsManager builds its instance the same way; its future is
                // handed on to the completer.
                val future = ExtensionsManager.getInstanceAsync(payload as Context, arg as CameraProvider)
                // The listener runs on whichever thread completes the future. It can call get()
                // without blocking because the future is already done when the listener fires.
                future.addListener({
                    try {
                        completer.set(future.get())
                    } catch (e: java.util.concurrent.ExecutionException) {
                        // An ExecutionException is unwrapped, so the completer fails with the
                        // original cause; any other exception from get() is passed on as is.
                        completer.setException(e.cause ?: e)
                    } catch (e: Exception) {
                        completer.setException(e)
                    }
                }, androidx.camera.core.impl.utils.executor.CameraXExecutors.directExecutor())
                "getInstanceAsync"
            }
        }
    }

    /**
     * Builds one TrackInfo per track in the group. Each carries this renderer index, the selector
     * parameters from owner and the two strings from payload and arg. supports must have at least
     * group.length entries, with supports[i] going to track i.
     */
    override fun create(rendererIndex: Int, group: TrackGroup, supports: IntArray): ImmutableList<TrackInfo> {
        val parameters = owner as DefaultTrackSelector.Parameters?
        val first = payload as String?
        val second = arg as String?
        val builder = ImmutableList.builder<TrackInfo>()
        var trackIndex = 0
        while (trackIndex < group.length) {
            builder.add(TrackInfo(rendererIndex, group, trackIndex, parameters, supports[trackIndex], first, second))
            trackIndex++
        }
        return builder.build()
    }

    /**
     * Stores one event and then requests an upload. The kind 0 adapter writes the event inside
     * store.inTransaction, and afterwards the work scheduler is called with the context, 1 and
     * false.
     */
    override fun execute(): Any? {
        val scheduler = owner as DispatchRuntime
        val context = arg as TransportContext
        val event = payload as EventInternal?
        val store = scheduler.eventStore as EventStore
        val priority = context.priority
        if (Log.isLoggable("TRuntime." + "SQLiteEventStore", Log.DEBUG)) {
            StringBuilder("Storing event with priority=").append(priority)
        }
        // The Long result is discarded, so scheduling happens even when the store was full and
        // returned -1.
        store.inTransaction(CallbackAdapter(store, event, context, 0)) as Long
        scheduler.workScheduler.schedule(context, 1, false)
        return null
    }

    /**
     * Handles each connection-state report from the WHIP client in owner, for the call core in
     * arg; request is the room's publish controller. The Publishing state is handled first, then
     * come the early exits, then a dispatch on state.ordinal.
     */
    override fun invoke(state: ConnectionState, message: String?, details: Map<String, Any?>?) {
        val client = owner as WhipClient
        val request = payload as RoomPublishController
        val core = arg as RtcCallCore
        val publishing = ConnectionState.Publishing
        var failureText: String? = null
        if (state == publishing) {
            val registryLock = PublisherRegistry.LOCK
            // The labelled run lets the registry step stop early without skipping the
            // recoveryScheduled reset below.
            run establish@{
                var future: CompletableFuture<Boolean>? = null
                synchronized(registryLock) {
                    // Only the registry's current owner marks itself established, and it does not
                    // do so while the circuit is open.
                    if (PublisherRegistry.currentOwner !== client || PublisherRegistry.circuitOpen) {
                        return@establish
                    }
                    PublisherRegistry.ownerEstablished = true
                    // The drained future is completed only when no quarantined clients are
                    // pending. It is fetched under the lock but completed after the lock is
                    // released, so its callbacks never run while LOCK is held.
                    future = if (PublisherRegistry.PENDING.isEmpty()) {
                        PublisherRegistry.drainedFuture()
                    } else {
                        null
                    }
                }
                future?.complete(true)
            }
            // Each Publishing report re-arms capture recovery, so a later circuit-open quarantine
            // can post a new CaptureRecoveryTask.
            request.recoveryScheduled.set(false)
        }
        // A failure before the client has joined counts as a preview failure: it is only logged
        // and changes no call state.
        if (state == ConnectionState.Failed && !client.joined) {
            WhipHelper.logWarn("RtcCallCore", "Group pre-join preview failed: " + (message ?: "unknown"))
            return
        }
        // Publishing reports with the message "stats" and non-null details are statistics updates
        // and stop after the establishment step.
        if (state == publishing && message == "stats" && details != null) {
            return
        }
        // Dispatch by ordinal: 1 sets Sentinel.FIRST; 2 sets a connected state and posts
        // CONNECTED; 3 sets Sentinel.SECOND and posts RECONNECTING; 5 handles failures. Any other
        // ordinal returns with no further effect.
        val ordinal = state.ordinal
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    if (ordinal == 5) {
                        // The error info is built from the details, which may be null, the
                        // message, the codes LOCAL_PUBLISH_FAILED, WHIP_PUBLISH and LOCAL_PUBLISH,
                        // and the local user id.
                        val context = ConnectionSupport.buildErrorInfo(
                            details, message, "LOCAL_PUBLISH_FAILED", "WHIP_PUBLISH",
                            "LOCAL_PUBLISH", core.config.userId
                        )
                        // Only a String value under capture_failure selects the quarantine path; a
                        // missing or non-string value takes the recoverable path.
                        val captureFailureValue: Any? = details?.get("capture_failure")
                        val captureFailure: String? = captureFailureValue as? String
                        if (captureFailure == null) {
                            // An ordinary publish failure is recoverable and ends neither the
                            // session nor the reconnect.
                            val retryContext = context.copy(recoverable = true, endsSession = false, endsReconnect = false)
                            // The failure text is the message unless the message is null or blank,
                            // in which case a fixed text is used.
                            if (message != null) {
                                if (!message.isBlank()) {
                                    failureText = message
                                }
                                if (failureText == null) {
                                    failureText = "\u672c\u5730\u5a92\u4f53\u53d1\u5e03\u5931\u8d25"
                                }
                            } else {
                                failureText = "\u672c\u5730\u5a92\u4f53\u53d1\u5e03\u5931\u8d25"
                            }
                            val code = retryContext.errorCode
                            val locale = Locale.US
                            // statusText is built from retryContext.code, lowercased with
                            // Locale.US, and then failureText, joined by ": ".
                            val statusText = StringFormat.concat(
                                code.lowercase(locale), ": ", failureText
                            )
                            val warning: String = failureText
                            // The ActionTask is evaluated inside the posted block rather than now,
                            // so it sees the request's state at the time the main thread runs it.
                            val action = ActionTask(4, request, client)
                            // On the main thread the failure is reported only while the request
                            // still runs with this client as its publisher; the plain text follows
                            // as a warning.
                            core.mainHandler.post {
                                if (action.invoke() == true) {
                                    core.reportError(statusText, retryContext, afterNotify = { core.postWarning(warning) })
                                }
                            }
                            return
                        }
                        // A capture failure is always reported and drops the state to
                        // Sentinel.SECOND before any ownership check.
                        core.emitError(context)
                        core.setConnectionState(Sentinel.SECOND)
                        val cleared: Boolean
                        // The publisher slot is cleared only if it still holds this client,
                        // compared by identity, so a failure from a replaced client never removes
                        // its successor. If the slot was already replaced, the whole quarantine
                        // step is skipped.
                        synchronized(request.publisherLock) {
                            if (request.publisher === client) {
                                request.publisher = null
                                cleared = true
                            } else {
                                cleared = false
                            }
                        }
                        if (cleared) {
                            val registryLock = PublisherRegistry.LOCK
                            val ownerFuture: CompletableFuture<Boolean>
                            // The client's quarantine future is created once and then reused, so
                            // repeated failures of one client share the same future.
                            synchronized(client.quarantineLock) {
                                var existing = client.quarantineFuture
                                if (existing == null) {
                                    existing = CompletableFuture()
                                    client.quarantineFuture = existing
                                }
                                ownerFuture = existing
                            }
                            // compareAndSet ensures the log entry and the dropping of the failure
                            // and screen-stop callbacks happen only on this client's first
                            // quarantine.
                            if (client.quarantined.compareAndSet(false, true)) {
                                WhipHelper.logInfo("WhipClient", "WhipClient quarantined after capture failure: " + captureFailure)
                                client.failureCallback = null
                                client.screenStopCallback = null
                            }
                            val decision: QuarantineDecision
                            synchronized(PublisherRegistry.LOCK) {
                                val pending: IdentityHashMap<WhipClient, CompletableFuture<Boolean>> = PublisherRegistry.PENDING
                                val queuedFuture = pending[client]
                                // A client that is already pending keeps its queued future and
                                // changes no registry state other than creating a recovery future
                                // if none exists. Its decision allows no replacement and reports
                                // the current circuit flag.
                                if (queuedFuture != null) {
                                    var recovery = PublisherRegistry.recoveryFuture
                                    if (recovery == null) {
                                        recovery = CompletableFuture()
                                        PublisherRegistry.recoveryFuture = recovery
                                    }
                                    decision = QuarantineDecision(
                                        false, false, PublisherRegistry.circuitOpen,
                                        pending.size, queuedFuture, recovery
                                    )
                                } else {
                                    // For a new quarantine, a fresh recovery future is created
                                    // only if no quarantine is active yet. The client loses
                                    // current ownership if it held it and is added to PENDING with
                                    // its own future.
                                    val alreadyActive = PublisherRegistry.quarantineActive
                                    val wasCurrent = PublisherRegistry.currentOwner === client
                                    if (!alreadyActive) {
                                        PublisherRegistry.quarantineActive = true
                                        PublisherRegistry.recoveryFuture = CompletableFuture()
                                    }
                                    if (wasCurrent) {
                                        PublisherRegistry.currentOwner = null
                                    }
                                    pending[client] = ownerFuture
                                    // A second quarantine while one is already active opens the circuit.
                                    if (alreadyActive) {
                                        PublisherRegistry.circuitOpen = true
                                    }
                                    val recovery = PublisherRegistry.recoveryFuture
                                        ?: throw IllegalStateException("Required value was null.")
                                    // A replacement is allowed only for the first quarantine while
                                    // the circuit is closed. Example: the first failing client
                                    // gives pending 1, replacement allowed and circuit closed. A
                                    // second client failing before recovery gives pending 2,
                                    // circuit open and no replacement.
                                    decision = QuarantineDecision(
                                        true, !alreadyActive && !PublisherRegistry.circuitOpen,
                                        PublisherRegistry.circuitOpen, pending.size, ownerFuture, recovery
                                    )
                                }
                            }
                            WhipHelper.logInfo(
                                "WhipCaptureQuarantine",
                                "Quarantine WHIP owner=interactive_group pending=" + decision.pending + " replacementAllowed=" +
                                    decision.replacementAllowed + " circuitOpen=" + decision.circuitOpen + ": " + captureFailure
                            )
                            // Completion of the client's quarantine future is handled by a
                            // QuarantineReaper bound to this client.
                            val reaper = QuarantineReaper(client)
                            ownerFuture.whenComplete(CallbackDispatcher(reaper, 5))
                            // The local stream is reported LOST with code 2, using the message
                            // when present and the capture failure text otherwise.
                            core.postRemoteStreamEvent(
                                core.config.userId, RemoteStreamEvent.LOST, 2,
                                if (message != null) message else captureFailure
                            )
                            // With the circuit open, recovery is left to the room: it emits a
                            // recoverable capture error and posts RECONNECTING with a fixed text.
                            if (decision.circuitOpen) {
                                val recovery = decision.recoveryFuture
                                val callCore = request.room
                                callCore.emitError(
                                    InteractiveFailureContext(
                                        errorCode = "CAPTURE_RECOVERY_PENDING",
                                        phase = "CAPTURE_RECOVERY",
                                        recoverable = true,
                                        failureScope = "CAPTURE",
                                        endsSession = false,
                                        classificationSource = "CAPTURE_QUARANTINE",
                                        transportDetailCode = "CAPTURE_CIRCUIT_OPEN",
                                        peerUserId = callCore.config.userId,
                                    )
                                )
                                callCore.postRemoteStreamEvent(
                                    callCore.config.userId, RemoteStreamEvent.RECONNECTING, 2,
                                    "\u89c6\u9891\u91c7\u96c6\u8d44\u6e90\u6b63\u5728\u5b89\u5168\u56de\u6536"
                                )
                                // recoveryScheduled allows only one CaptureRecoveryTask to be
                                // posted until a Publishing report resets the flag.
                                if (request.recoveryScheduled.compareAndSet(false, true)) {
                                    callCore.mainHandler.post(CaptureRecoveryTask(callCore, true))
                                }
                                // quarantineObserved lets only the first circuit-open quarantine
                                // attach a callback to the recovery future; this method never
                                // resets the flag.
                                if (request.quarantineObserved.compareAndSet(false, true)) {
                                    val observedCore = request.room
                                    val action = ForwardingCallback(2, request, observedCore)
                                    recovery.whenComplete(CallbackDispatcher(action, 3))
                                    return
                                }
                            } else if (decision.replacementAllowed) {
                                // Otherwise, when replacement is allowed, a CircuitRebuildTask is
                                // posted. A re-reported pending client while the circuit is closed
                                // posts nothing.
                                core.mainHandler.post(CircuitRebuildTask(request, 1))
                            }
                        }
                    }
                    return
                }
                // For ordinal 3, RECONNECTING is posted with code 1 and the message, or "unknown"
                // when there is no message.
                core.setConnectionState(Sentinel.SECOND)
                core.postRemoteStreamEvent(core.config.userId, RemoteStreamEvent.RECONNECTING, 1, message ?: "unknown")
                return
            }
            // For ordinal 2, the connected state carries the current participant count, and
            // CONNECTED is posted with code 0.
            core.setConnectionState(ConnectedState(core.participantCount()))
            core.postRemoteStreamEvent(core.config.userId, RemoteStreamEvent.CONNECTED, 0, "publishing")
            return
        }
        // Ordinal 1 only sets Sentinel.FIRST and posts no stream event.
        core.setConnectionState(Sentinel.FIRST)
    }

    /**
     * Turns a failed location settings check into exactly one outcome: a resolution dialog, a
     * location update request, or error code 3 on the callback.
     */
    override fun onFailure(e: Exception) {
        val helper = owner as LocationSettingsHelper
        val activity = payload as Activity?
        val callback = arg as ErrorCallback
        if (e is ResolvableApiException) {
            // Without an activity no resolution can be shown, so a resolvable failure reports 3 at
            // once.
            if (activity == null) {
                callback.onError(3)
                return
            }
            val apiException: ApiException = e
            // Only status code 6 starts the resolution, and it uses the helper's request code so
            // the later activity result can be matched. Any other resolvable status reports 3, as
            // does a failure to send the intent.
            if (apiException.statusCode == 6) {
                try {
                    val requestCode = helper.activityRequestCode
                    apiException.status.startResolutionForResult(activity, requestCode)
                    return
                } catch (ex: IntentSender.SendIntentException) {
                    callback.onError(3)
                    return
                }
            }
            callback.onError(3)
            return
        }
        // A failure that is not resolvable is expected to be an ApiException, and any other type
        // fails the cast. Status 8502 requests location updates with the helper's current request
        // instead of reporting an error.
        if ((e as ApiException).statusCode == 8502) {
            helper.requestUpdates(helper.locationRequest)
            return
        }
        callback.onError(3)
    }

    /**
     * Gives CameraX a Surface backed by the Flutter texture registered under the id in payload.
     * That entry must already be in textureEntries, or the !! lookup throws.
     */
    override fun onSurfaceRequested(request: SurfaceRequest) {
        val host = owner as CameraXState
        val textureId = payload as String?
        val executor = arg as Executor
        val resolution = request.resolution
        val entry = host.textureEntries[textureId]!!
        val texture = entry.surfaceTexture()
        // The texture's buffer size is set to the resolution CameraX requested.
        // The surface is released once CameraX has finished with it.
        texture.setDefaultBufferSize(resolution.width, resolution.height)
        val surface = Surface(texture)
        // The release callback runs on the executor taken from arg.
        request.provideSurface(surface, executor) { surface.release() }
    }

    /**
     * Forwards one downstream format change to the listener passed in. It uses the dispatcher's
     * window index together with the period id, which may be null, and the load data captured at
     * construction.
     */
    override fun accept(o: Any) {
        val source = owner as MediaSourceEventListener.EventDispatcher
        val periodId = payload as MediaSource.MediaPeriodId?
        val loadData = arg as MediaLoadData
        (o as MediaSourceEventListener).onDownstreamFormatChanged(source.windowIndex, periodId, loadData)
    }
}
