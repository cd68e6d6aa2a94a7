/*
 * Implements many unrelated library callback interfaces on one immutable object: Media3 listener
 * events, CameraX option and future hooks, Firestore task and transaction listeners, Sentry scope
 * callbacks, credential failure listeners, and datatransport database functions and critical
 * sections. Each interface method casts owner and arg to the types its caller supplies. Several
 * methods also branch on tag, and any tag without its own branch falls into that method's last
 * case, so a wrong tag or owner type shows up as a ClassCastException at call time. Nothing is
 * written to the object itself; every effect lands on the owner, the arg or the argument passed
 * in.
 */
package app.callbacks

import analytics.AnalyticsEventTime
import analytics.EventCollector
import analytics.MetricsListener
import analyticsevents.AnalyticsEvents
import androidx.media3.common.FlagSet
import androidx.media3.common.Format
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.CancellationSignal
import errorcodes.ErrorCodes
import loading.LoadData
import mediacommon.PlayerInstance
import mediacommon.TrackFormat
import mediametrics.PendingFormat
import controller.ResultController
import forwarding.ForwardingController
import handler.ResultHandler
import render.DispatchTask
import util.RequestUtils

import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.CameraX
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.utils.futures.AsyncFunction
import androidx.camera.core.streamsharing.VirtualCameraControl
import androidx.camera.extensions.internal.RequestOptionConfig
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.CallbackToFutureAdapter

import androidx.credentials.CredentialManagerCallback

import ble.BleFailureTask
import ble.BleOperationHandler

import codec.DecoderScorer

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.firestore.core.TransactionRunner

import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.publickeycredential.SignalCredentialRateLimitExceededException
import androidx.credentials.exceptions.publickeycredential.SignalCredentialStateException
import androidx.credentials.exceptions.publickeycredential.SignalCredentialUnknownException


import io.flutter.plugin.common.EventChannel
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.streamhandler.LoadBundleStreamHandler
import io.flutter.plugins.firebase.firestore.streamhandler.TransactionStreamHandler
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.flutter.SentryFlutterPlugin

import java.util.concurrent.Executor

import kotlin.jvm.internal.Ref

import listeners.StateListener
import player.StreamController


import app.rtc4.RemoteStreamEvent
import app.rtc4.RemoteStreamPlayer
import app.rtc4.RtcCallCore
import transport.support.ConnectionSupport

import capture.ScreenController
import app.rtc5.RtcSession

import app.rtc3.PlayerState
import app.rtc3.Disposable
import streaming.Subscription
import streaming.SubscriptionRegistry

import tasks.InvokeRunnable

import runtime.Uploader

/**
 * One callback object shared by many call sites: [tag] selects the behavior,
 * [owner] and [arg] hold the two values captured for it.
 */
class TaggedDispatcher(
    @JvmField val tag: Int,
    @JvmField val owner: Any?,
    @JvmField val arg: Any?,
) : DatabaseFunction<Any?, Any?>,
    Config.OptionMatcher,
    AsyncFunction<Any?, Any?>,
    CallbackToFutureAdapter.Resolver<Any?>,
    OnFailureListener,
    OnCompleteListener<Any?>,
    TransactionStreamHandler.OnTransactionStartedListener,
    Scope.IWithTransaction,
    ScopeCallback,
    ListenerSet.IterationFinishedEvent<Any>,
    ListenerSet.Event<Any>,
    Disposable,
    DecoderScorer<Any?>,
    Consumer<Any>,
    SynchronizationGuard.CriticalSection<Any?> {

    /**
     * Ignores tag. It pairs the flags from the listener set with the collector's stored event
     * times, then hands them to the listener together with the captured player, so the listener
     * sees this dispatcher's player rather than one of its own.
     */
    override fun invoke(listener: Any, flags: FlagSet) {
        val collector = owner as EventCollector
        val player = arg as PlayerInstance
        val events = AnalyticsEvents(flags, collector.eventTimes)
        (listener as MetricsListener).onEvents(player, events)
    }

    /**
     * As Scope.IWithTransaction this ignores the transaction it receives, for every tag, and reads
     * neither owner nor arg, so routing a scope through this object never changes its transaction.
     */
    override fun accept(transaction: ITransaction?) {
        // SentryGestureListener.clearScope (owner) runs this check itself: the scope (arg) drops the transaction only when it is the listener's private activeTransaction.
    }

    /**
     * Every call throws, whatever the input or tag; owner and arg are never read.
     */
    override fun apply(input: Any?): ListenableFuture<Any?> {
        // VirtualCameraControl.submitStillCaptureRequests chains this step itself, through its private capture pipeline.
        throw UnsupportedOperationException("submitStillCaptureRequests runs inside CameraX")
    }

    /**
     * Every call throws before the completer is touched, so the completer is never set or failed
     * from here.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        // ProcessCameraProvider.getInstance starts CameraX and completes this future itself (its initAsync is private).
        throw UnsupportedOperationException("ProcessCameraProvider initialises CameraX itself")
    }

    // 1 when the decoder handles the format's mime type and supports it, otherwise 0.
    override fun score(decoder: Any?): Int {
        val format = arg as Format
        val codecInfo = decoder as MediaCodecInfo
        val mimeType = codecInfo.mimeType
        // A decoder passes this gate when its mime type equals the format's sample mime type or
        // the alternative type Media3 reports for the format. For example, a "video/avc" decoder
        // facing a "video/hevc" format scores 0 unless that alternative is "video/avc". When
        // sampleMimeType is null, only the alternative can match.
        if (mimeType != format.sampleMimeType && mimeType != MediaCodecUtil.getAlternativeCodecMimeType(format)) {
            return 0
        }
        // The decoder must both support and be functionally compatible with the format to score 1.
        if (codecInfo.isFormatSupported(format) && codecInfo.isFormatFunctionallySupported(format)) {
            return 1
        }
        return 0
    }

    override fun execute(): Any? {
        // Tag 26 deletes stored events by id; every other tag records dropped-event counts. Both
        // paths return null.
        when (tag) {
            26 -> {
                val uploader = owner as Uploader
                val eventIds = arg as Iterable<*>
                val store = uploader.eventStore as EventStore
                // An empty id collection skips the statement entirely, so no SQL is compiled or
                // run for an empty batch.
                if (eventIds.iterator().hasNext()) {
                    // The id list text comes from EventStore.toIdList and is concatenated into the
                    // statement rather than bound as arguments.
                    val sql = "DELETE FROM events WHERE _id in " + EventStore.toIdList(eventIds)
                    store.getDatabase().compileStatement(sql).execute()
                }
                return null
            }
            else -> {
                val uploader = owner as Uploader
                // Each entry's key is used as the log source string and its Int value is widened
                // to Long. For example, an entry with count 3 records 3 dropped events under the
                // reason INVALID_PAYLOD for that key.
                for ((key, count) in arg as HashMap<*, *>) {
                    // The counter is read and cast to EventStore once per entry. An empty map
                    // records nothing.
                    val counter = uploader.metricsCounter
                    (counter as EventStore).recordLogEventDropped(
                        (count as Int).toLong(),
                        LogEventDropped.Reason.INVALID_PAYLOD,
                        key as String,
                    )
                }
                return null
            }
        }
    }

    /**
     * Ignores tag and is not an interface override, so callers reach it directly. Only ordinals 1,
     * 2 and 5 can post anything, and every other state returns without effect.
     */
    fun onConnectionStateChanged(state: PlayerState, detail: String?, extras: Map<*, *>?) {
        val player = owner as RtcCallCore
        val stream = arg as RemoteStreamPlayer
        val userId = stream.config.userId
        // Matching on ordinal ties each branch to the declaration order of PlayerState, so
        // reordering that enum changes which states are handled here.
        when (state.ordinal) {
            1 -> {
                // A null detail becomes "connecting". That text matches neither the connected
                // check nor the two reconnect substrings, so with no reconnect flag in extras a
                // null detail posts nothing.
                val text = detail ?: "connecting"
                // The connected check runs first, so a detail containing both "ICE connected" and
                // "network lost" posts CONNECTED, not RECONNECTING.
                if (text.contains("ICE connected", ignoreCase = true)) {
                    player.postRemoteStreamEvent(userId, RemoteStreamEvent.CONNECTED, 0, text)
                    return
                }
                // The extras flag counts only when it equals Boolean true. A String "true" under
                // is_reconnecting does not match, and the detail text checks decide instead.
                if ((extras != null && extras["is_reconnecting"] == true) ||
                    text.contains("network lost", ignoreCase = true) ||
                    text.contains("\u91cd\u8fde", ignoreCase = true)
                ) {
                    player.postRemoteStreamEvent(userId, RemoteStreamEvent.RECONNECTING, 1, text)
                    return
                }
            }
            2 -> {
                // A detail of exactly "stats" posts nothing. A null detail posts CONNECTED with
                // the text "playing".
                if (detail != "stats") {
                    player.postRemoteStreamEvent(userId, RemoteStreamEvent.CONNECTED, 0, detail ?: "playing")
                    return
                }
            }
            // The error info is emitted before the LOST event, so listeners of the error see it
            // ahead of the stream state change.
            5 -> {
                @Suppress("UNCHECKED_CAST")
                player.emitError(
                    ConnectionSupport.buildErrorInfo(
                        extras as Map<String, Any?>?, detail, "REMOTE_SUBSCRIBE_FAILED", "WHEP_SUBSCRIBE", "REMOTE_SUBSCRIBE", userId,
                    ),
                )
                player.postRemoteStreamEvent(userId, RemoteStreamEvent.LOST, 2, detail ?: "failed")
                return
            }
        }
    }

    override fun dispose() {
        // Tags 18 and the default both cancel a delayed task, on the RTC session's main handler or
        // the screen controller's handler respectively.
        when (tag) {
            // Tag 16 clears the subscription's active flag and then removes it from the registry.
            // A second dispose sets false again and removes an absent element, which leaves both
            // unchanged.
            16 -> {
                val subscription = owner as Subscription
                val registry = arg as SubscriptionRegistry
                subscription.active.set(false)
                registry.subscriptions.remove(subscription)
            }
            18 -> {
                val session = owner as RtcSession
                session.mainHandler.removeCallbacks(arg as InvokeRunnable)
            }
            19 -> {
                val controller = owner as StreamController
                // Removing a listener that is not registered leaves the list unchanged.
                controller.listeners.remove(arg as StateListener)
            }
            else -> {
                val controller = owner as ScreenController
                controller.handler.removeCallbacks(arg as InvokeRunnable)
            }
        }
    }

    // Stores the loaded format as pending for the track type it belongs to.
    override fun invoke(listener: Any) {
        val eventTime = owner as AnalyticsEventTime
        val loadData = arg as LoadData
        val metrics = listener as MetricsListener
        val periodId = eventTime.mediaPeriodId
        // Without a media period id the event is dropped and no pending format changes.
        if (periodId != null) {
            val format = loadData.trackFormat as TrackFormat
            val selectionReason = loadData.selectionReason
            val sessionId = metrics.sessionManager.sessionIdFor(eventTime.timeline, periodId)
            val pending = PendingFormat(format, sessionId, selectionReason, 6)
            // Track types 0 and 2 both fill the video slot. Any other track type, for example 4,
            // builds a PendingFormat and discards it.
            when (loadData.trackType) {
                0, 2 -> metrics.pendingVideoFormat = pending
                1 -> metrics.pendingAudioFormat = pending
                3 -> metrics.pendingTextFormat = pending
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {
        // Ignores the completed task's result here. Tag 6 forwards owner, arg as a Task and the
        // completed task to TransactionRunner.c; every other tag forwards arg as a Transaction to
        // TransactionRunner.a.
        when (tag) {
            6 -> TransactionRunner.c(owner as TransactionRunner, arg as Task<Any?>, task)
            else -> TransactionRunner.a(owner as TransactionRunner, arg as Transaction, task)
        }
    }

    override fun onFailure(e: Exception) {
        when (tag) {
            5 -> {
                val executor = owner as Executor
                @Suppress("UNCHECKED_CAST")
                val callback = arg as CredentialManagerCallback<Any?, SignalCredentialStateException>
                // The error starts as an unknown exception carrying the original message. Only the
                // rate-limit path below replaces it, and the executor lambda reads whichever value
                // is final.
                val error = Ref.ObjectRef<SignalCredentialStateException>()
                error.element = SignalCredentialUnknownException(e.message)
                // Only an ApiException with status code 16 whose message contains the exact-case
                // phrase "called too frequently" becomes a rate-limit error. Any other failure
                // keeps the unknown exception.
                if (e is ApiException && e.statusCode == 16) {
                    val message = e.message
                    if (message != null && message.contains("called too frequently", ignoreCase = false)) {
                        var retryMinutes: Int? = null
                        val retryMessage = e.message
                        if (retryMessage != null) {
                            // The pattern must match the whole message. A message like "...Please
                            // retry later after 5 minutes." yields 5, giving 300000 ms, while
                            // different wording leaves retryMinutes null and the delay 0.
                            val match = Regex(
                                "^SignalCredentialState has been called too frequently\\. Please retry later after (\\d+) minutes\\.$",
                            ).find(retryMessage)
                            if (match != null) {
                                val minutes = match.groups[1]
                                if (minutes != null) {
                                    // Digits too large for an Int, such as 99999999999, make
                                    // toIntOrNull return null, so the delay falls back to 0.
                                    retryMinutes = minutes.value.toIntOrNull()
                                }
                            }
                        }
                        // The served exception carries the retry delay in milliseconds; 0 when the
                        // message gives none.
                        error.element = SignalCredentialRateLimitExceededException(
                            (retryMinutes ?: 0) * 60_000L,
                            e.message,
                        )
                    }
                }
                // The callback always runs on the supplied executor, never directly on the thread
                // reporting the failure.
                executor.execute { callback.onError(error.element) }
            }
            9 -> LoadBundleStreamHandler.a(owner as LoadBundleStreamHandler, arg as EventChannel.EventSink, e)
            15 -> {
                val bleHandler = owner as BleOperationHandler
                val device = arg as com.signify.hue.flutterreactiveble.d_2
                bleHandler.handler.post(BleFailureTask(device, 1))
            }
            22 -> {
                val controller = owner as ResultController
                val signal = arg as CancellationSignal
                // ApiExceptions whose status code is in the retryable set map to an interrupted
                // error. Everything else, including non-Api exceptions, maps to no-credentials.
                val type = if (e is ApiException && ErrorCodes.retryableStatusCodes.contains(e.statusCode)) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }
                val message = "During begin sign in, failure response from one tap: " + e.message
                val error: GetCredentialException = when (type) {
                    "GET_CANCELED_TAG" -> GetCredentialCancellationException(message)
                    "GET_INTERRUPTED" -> GetCredentialInterruptedException(message)
                    "GET_NO_CREDENTIALS" -> NoCredentialException(message)
                    else -> GetCredentialUnknownException(message)
                }
                // When the request's CancellationSignal is already cancelled nothing is reported.
                // Otherwise the error goes to a DispatchTask run on the controller's executor.
                if (!RequestUtils.isCancelled(signal)) {
                    controller.executor().execute(DispatchTask(4, controller, error))
                }
            }
            23 -> {
                val controller = owner as ForwardingController
                val signal = arg as CancellationSignal
                // Retryable ApiException codes produce an interrupted create error; all other
                // failures produce an unknown create error with the registration prefix on the
                // message.
                val type = if (e is ApiException && ErrorCodes.retryableStatusCodes.contains(e.statusCode)) {
                    "CREATE_INTERRUPTED"
                } else {
                    "CREATE_UNKNOWN"
                }
                val message = "During create public key credential, fido registration failure: " + e.message
                val error: CreateCredentialException = when (type) {
                    "CREATE_CANCELED" -> CreateCredentialCancellationException(message)
                    "CREATE_INTERRUPTED" -> CreateCredentialInterruptedException(message)
                    else -> CreateCredentialUnknownException(message)
                }
                // A cancelled signal suppresses delivery. Otherwise the controller's callback
                // receives the error on the controller's executor.
                if (!RequestUtils.isCancelled(signal)) {
                    controller.executor.execute { controller.callback.onError(error) }
                }
            }
            else -> {
                // Every tag other than 5, 9, 15, 22 and 23 lands here and needs a ResultHandler
                // owner. It mirrors tag 22 except for the message prefix and the DispatchTask it
                // builds.
                val controller = owner as ResultHandler
                val signal = arg as CancellationSignal
                val type = if (e is ApiException && ErrorCodes.retryableStatusCodes.contains(e.statusCode)) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }
                val message = "During get sign-in intent, failure response from one tap: " + e.message
                val error: GetCredentialException = when (type) {
                    "GET_CANCELED_TAG" -> GetCredentialCancellationException(message)
                    "GET_INTERRUPTED" -> GetCredentialInterruptedException(message)
                    "GET_NO_CREDENTIALS" -> NoCredentialException(message)
                    else -> GetCredentialUnknownException(message)
                }
                if (!RequestUtils.isCancelled(signal)) {
                    controller.executor().execute(DispatchTask(12, controller, error))
                }
            }
        }
    }

    override fun onOptionMatched(option: Config.Option<*>): Boolean {
        return when (tag) {
            // Tag 1 matches options for a CaptureRequestOptions builder; every other tag uses a
            // RequestOptionConfig builder.
            // Each option of the source config is copied with its priority; true keeps the walk going.
            1 -> {
                // Priority and value are both read from arg for the same key, so the copied option
                // keeps the source config's priority rather than a default one.
                val config = arg as Config
                @Suppress("UNCHECKED_CAST")
                val key = option as Config.Option<Any?>
                (owner as CaptureRequestOptions.Builder).mutableConfig
                    .insertOption(key, config.getOptionPriority(key), config.retrieveOption(key))
                true
            }
            // RequestOptionConfig.Builder.from copies the options into its private bundle itself.
            else -> throw UnsupportedOperationException("RequestOptionConfig.Builder.from copies options itself")
        }
    }

    override fun onStarted(transaction: com.google.firebase.firestore.Transaction) {
        // Ignores tag. Every call forwards owner, arg cast to String and the started transaction
        // to the plugin's static K.
        FlutterFirebaseFirestorePlugin.K(owner as FlutterFirebaseFirestorePlugin, arg as String, transaction)
    }

    override fun run(scope: IScope) {
        // Any tag other than 11 passes owner cast to String, arg uncast and the scope to the
        // companion's c.
        when (tag) {
            11 -> {
                // The gesture listener's applyScope: the transaction is bound unless the scope
                // already has one (CallbackAdapter.accept does that check).
                scope.withTransaction(CallbackAdapter(owner as SentryGestureListener, scope, arg as ITransaction, 0))
            }
            else -> SentryFlutterPlugin.Companion.c(owner as String, arg, scope)
        }
    }

    /**
     * This is the Consumer overload; accept(ITransaction?) above is a separate overload chosen by
     * parameter type. Window index and period id come from the captured dispatcher, not from the
     * listener.
     */
    override fun accept(listener: Any) {
        val context = owner as MediaSourceEventListener.EventDispatcher
        val loadData = arg as MediaLoadData
        (listener as MediaSourceEventListener).onDownstreamFormatChanged(context.windowIndex, context.mediaPeriodId, loadData)
    }

    // Loads events for the context, tops up the batch from the other priorities, then attaches stored metadata.
    override fun call(input: Any?): Any? {
        val store = owner as EventStore
        val context = arg as TransportContext
        val database = input as SQLiteDatabase
        val config = store.config
        // The first query fills up to loadBatchSize with events of the context's own priority. The
        // list it returns is extended in place below.
        val events = store.loadEvents(database, context, config.loadBatchSize)
        // Other priorities are tried in enum declaration order, each limited to the space left.
        // With a batch size of 200 and 150 events loaded first, the next priority may add at most
        // 50; if it fills them, remaining is 0 and the loop stops.
        for (priority in Priority.values()) {
            if (priority != context.priority) {
                val remaining = config.loadBatchSize - events.size
                if (remaining <= 0) {
                    break
                }
                // The derived context copies backend name and extras and changes only the
                // priority, so events from other backends are never mixed in.
                val builder = TransportContext.builder()
                builder.setBackendName(context.backendName)
                if (priority == null) {
                    throw NullPointerException("Null priority")
                }
                builder.setPriority(priority)
                builder.setExtras(context.extras)
                events.addAll(store.loadEvents(database, builder.build(), remaining))
            }
        }
        val metadataById = HashMap<Long, MutableSet<EventMetadata>>()
        // Ids are joined with commas in list order, so events 4 and 9 give the selection "event_id
        // IN (4,9)".
        val selection = StringBuilder("event_id IN (")
        for (i in 0 until events.size) {
            selection.append(events[i].id)
            if (i < events.size - 1) {
                selection.append(',')
            }
        }
        selection.append(')')
        val cursor: Cursor = database.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            selection.toString(),
            null,
            null,
            null,
            null,
        )
        // The finally block closes the cursor even when reading a row throws.
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                // Metadata rows are grouped per event id into a set created on first sight of that
                // id.
                var metadata = metadataById[eventId]
                if (metadata == null) {
                    metadata = HashSet()
                    metadataById[eventId] = metadata
                }
                metadata.add(EventMetadata(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            cursor.close()
        }
        // The list iterator replaces entries in place, so batch order is preserved and events
        // without metadata stay unchanged.
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            val eventId = event.id
            if (!metadataById.containsKey(eventId)) {
                continue
            }
            val recordBuilder = event.event.toBuilder()
            for (entry in metadataById[eventId]!!) {
                recordBuilder.addMetadata(entry.name, entry.value)
            }
            val eventContext = event.context
            val record = recordBuilder.build()
            // The replacement keeps the original id and context; only the event record gains the
            // stored metadata.
            iterator.set(PersistedEvent(eventId, eventContext, record))
        }
        // The returned list is the same one the first loadEvents call produced, now topped up and
        // rewritten.
        return events
    }
}
