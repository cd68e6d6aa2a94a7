package app.callbacks

import analytics.AnalyticsEventTime
import analytics.EventCollector
import analytics.MetricsListener
import analyticsevents.AnalyticsEvents

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.CancellationSignal

import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.CameraX
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.utils.futures.AsyncFunction
import androidx.camera.core.streamsharing.VirtualCameraControl
import androidx.camera.extensions.internal.RequestOptionConfig
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.CallbackToFutureAdapter

import beginsignin.BeginSignInController
import beginsignin.BeginSignInErrorTask

import ble.BleFailureTask
import ble.BleOperationHandler

import cancellation.CancellationChecks

import codec.CodecInfo
import codec.CodecMimeTypes
import codec.DecoderScorer

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.firestore.core.TransactionRunner

import createkey.CreatePublicKeyController
import createkey.CreatePublicKeyErrorTask

import credentialerrors.CreateCanceledError
import credentialerrors.CreateCredentialError
import credentialerrors.CreateFailedError
import credentialerrors.GetCanceledError
import credentialerrors.GetCredentialError
import credentialerrors.GetInterruptedError
import credentialerrors.GetUnknownError
import credentialerrors.NoCredentialError

import dispatch.ListenerContext

import errorcodes.ErrorCodes

import errors.ErrorReports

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

import loading.LoadData

import mediacommon.EventFlags
import mediacommon.PlayerInstance
import mediacommon.TrackFormat

import mediametrics.PendingFormat

import mediasource.SourceEventListener

import mediautil.IterationFinishedEvent
import mediautil.ListenerConsumer
import mediautil.ListenerEvent

import metrics.DropReason

import player.ConnectionStatus
import player.RemoteStream
import player.StreamController
import player.StreamPlayer

import preview.PreviewController

import priorities.DeliveryPriority

import signal.SignalCallback

import signalerrors.SignalStateError

import signaltasks.SignalErrorTask

import signinintent.SignInIntentController
import signinintent.SignInIntentErrorTask

import app.rtc3.PlayerState
import app.rtc3.Disposable
import streaming.Subscription
import streaming.SubscriptionRegistry

import sync.GuardedSection

import timers.ScheduledTask

import transport.DeliveryContext

import upload.Uploader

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
    IterationFinishedEvent<Any?>,
    ListenerEvent<Any?>,
    Disposable,
    DecoderScorer<Any?>,
    ListenerConsumer<Any?>,
    GuardedSection<Any?> {

    override fun onIterationFinished(listener: Any?, flags: EventFlags) {
        val collector = owner as EventCollector
        val player = arg as PlayerInstance
        // The event set combines the reported flags with the collector's stored event times.
        val events = AnalyticsEvents(flags, collector.eventTimes)
        (listener as MetricsListener).onEvents(player, events)
    }

    override fun accept(transaction: ITransaction?) {
        val listener = owner as SentryGestureListener
        SentryGestureListener.a(arg as IScope, transaction, listener)
    }

    @Suppress("UNCHECKED_CAST")
    override fun apply(input: Any?): ListenableFuture<Any?> {
        return VirtualCameraControl.a(owner as VirtualCameraControl, arg as List<Nothing>, input as Void?) as ListenableFuture<Any?>
    }

    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        return ProcessCameraProvider.c(owner as ProcessCameraProvider, arg as CameraX, completer)
    }

    // 1 when the decoder handles the format's mime type and supports it, otherwise 0.
    override fun score(decoder: Any?): Int {
        val context = owner as Context
        val format = arg as TrackFormat
        val codecInfo = decoder as CodecInfo
        val mimeType = codecInfo.mimeType
        // A decoder qualifies if its mime type equals the format's own or the alternative mime
        // type derived from the format.
        if (mimeType != format.mimeType && mimeType != CodecMimeTypes.alternativeMimeType(format)) {
            return 0
        }
        // The decoder must both support and be compatible with the format to score 1.
        if (codecInfo.isFormatSupported(context, format, false) && codecInfo.isCompatible(format)) {
            return 1
        }
        return 0
    }

    override fun execute(): Any? {
        // Tag 26 deletes the given events; every other tag records per-key drop counts.
        when (tag) {
            26 -> {
                val uploader = owner as Uploader
                val eventIds = arg as Iterable<*>
                val store = uploader.eventStore as EventStore
                if (eventIds.iterator().hasNext()) {
                    // Skipped when eventIds is empty, so no DELETE is compiled for an empty id
                    // list; the id list is spliced into the SQL text rather than bound.
                    val sql = "DELETE FROM events WHERE _id in " + EventStore.toIdList(eventIds)
                    store.getDatabase().compileStatement(sql).execute()
                }
                return null
            }
            else -> {
                val uploader = owner as Uploader
                // Each entry pairs a log source key with the number of its events dropped as
                // invalid payloads; the Int count is widened to Long for the counter.
                for ((key, count) in arg as HashMap<*, *>) {
                    val counter = uploader.metricsCounter
                    (counter as EventStore).recordLogEventDropped(
                        (count as Int).toLong(),
                        DropReason.INVALID_PAYLOD,
                        key as String,
                    )
                }
                return null
            }
        }
    }

    fun onConnectionStateChanged(state: PlayerState, detail: String?, extras: Map<*, *>?) {
        val player = owner as StreamPlayer
        val stream = arg as RemoteStream
        // Matching on ordinal ties each branch to the declaration order of PlayerState, so
        // reordering that enum changes which states are handled here.
        when (state.ordinal) {
            1 -> {
                val text = detail ?: "connecting"
                // Checked before the reconnecting markers, so a detail that reports ICE connected
                // wins even if it also mentions a lost network.
                if (text.contains("ICE connected", ignoreCase = true)) {
                    StreamPlayer.updateConnectionState(player, stream.source.id, ConnectionStatus.CONNECTED, 0, text)
                    return
                }
                // The extras flag must be exactly Boolean true; otherwise the text is searched for
                // either marker. Any other detail in this state leaves the connection status
                // unchanged.
                if ((extras != null && extras["is_reconnecting"] == true) ||
                    text.contains("network lost", ignoreCase = true) ||
                    text.contains("\u91cd\u8fde", ignoreCase = true)
                ) {
                    StreamPlayer.updateConnectionState(player, stream.source.id, ConnectionStatus.RECONNECTING, 1, text)
                    return
                }
            }
            2 -> {
                // A "stats" detail is ignored; any other detail, including null, marks the stream
                // connected, with "playing" as the default text.
                if (detail != "stats") {
                    StreamPlayer.updateConnectionState(player, stream.source.id, ConnectionStatus.CONNECTED, 0, detail ?: "playing")
                    return
                }
            }
            5 -> {
                // The error is reported before the stream is marked LOST.
                player.reportError(
                    ErrorReports.create(extras, detail, "REMOTE_SUBSCRIBE_FAILED", "WHEP_SUBSCRIBE", "REMOTE_SUBSCRIBE", stream.source.id),
                )
                StreamPlayer.updateConnectionState(player, stream.source.id, ConnectionStatus.LOST, 2, detail ?: "failed")
                return
            }
        }
    }

    override fun dispose() {
        // Tags 18 and the default both cancel a scheduled task, on the stream controller's handler
        // or the preview's handler respectively.
        when (tag) {
            16 -> {
                val subscription = owner as Subscription
                val registry = arg as SubscriptionRegistry
                // The subscription is marked inactive first, then dropped from the registry.
                subscription.active.set(false)
                registry.subscriptions.remove(subscription)
            }
            18 -> {
                val controller = owner as StreamController
                controller.handler.removeCallbacks(arg as ScheduledTask)
            }
            19 -> {
                val controller = owner as StreamController
                controller.listeners.remove(arg as StateListener)
            }
            else -> {
                val preview = owner as PreviewController
                preview.handler.removeCallbacks(arg as ScheduledTask)
            }
        }
    }

    // Stores the loaded format as pending for the track type it belongs to.
    override fun invoke(listener: Any?) {
        val eventTime = owner as AnalyticsEventTime
        val loadData = arg as LoadData
        val metrics = listener as MetricsListener
        val periodId = eventTime.mediaPeriodId
        if (periodId != null) {
            val format = loadData.trackFormat as TrackFormat
            val selectionReason = loadData.selectionReason
            val sessionId = metrics.sessionManager.sessionIdFor(eventTime.timeline, periodId)
            val pending = PendingFormat(format, sessionId, selectionReason, 6)
            when (loadData.trackType) {
                // Track types 0 and 2 both set the video format. Any other track type, or a null
                // media period id, leaves every pending format unchanged.
                0, 2 -> metrics.pendingVideoFormat = pending
                1 -> metrics.pendingAudioFormat = pending
                3 -> metrics.pendingTextFormat = pending
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {
        when (tag) {
            // Tag 6 passes a captured Task; every other tag passes a captured Transaction.
            6 -> TransactionRunner.c(owner as TransactionRunner, arg as Task<Any?>, task)
            else -> TransactionRunner.a(owner as TransactionRunner, arg as Transaction, task)
        }
    }

    override fun onFailure(e: Exception) {
        when (tag) {
            5 -> {
                val executor = owner as Executor
                val callback = arg as SignalCallback
                val error = Ref.ObjectRef<SignalStateError>()
                // TYPE_UNKNOWN is the default. It is replaced by RATE_LIMIT_EXCEEDED only for an
                // ApiException with status 16 whose message contains "called too frequently", with
                // matching case. The ObjectRef holds whichever error was chosen last for the task.
                error.element = SignalStateError("androidx.credentials.SignalCredentialStateException.TYPE_UNKNOWN", e.message)
                if (e is ApiException && e.statusCode == 16) {
                    val message = e.message
                    if (message != null && message.contains("called too frequently", ignoreCase = false)) {
                        val retryMessage = e.message
                        if (retryMessage != null) {
                            val match = Regex(
                                "^SignalCredentialState has been called too frequently\\. Please retry later after (\\d+) minutes\\.$",
                            ).find(retryMessage)
                            if (match != null) {
                                val minutes = match.groups[1]
                                if (minutes != null) {
                                    // The parsed retry delay is not used further.
                                    minutes.value.toIntOrNull()
                                }
                            }
                        }
                        error.element = SignalStateError(
                            "androidx.credentials.SignalCredentialStateException.RATE_LIMIT_EXCEEDED",
                            e.message,
                        )
                    }
                }
                // Every failure reaches the callback through the executor, whichever error type
                // was chosen.
                executor.execute(SignalErrorTask(callback, error, 0))
            }
            9 -> LoadBundleStreamHandler.a(owner as LoadBundleStreamHandler, arg as EventChannel.EventSink, e)
            15 -> {
                val bleHandler = owner as BleOperationHandler
                val device = arg as com.signify.hue.flutterreactiveble.d_2
                // Only the device and a fixed code reach the posted task; the exception itself is
                // not passed on.
                bleHandler.handler.post(BleFailureTask(device, 1))
            }
            22 -> {
                val controller = owner as BeginSignInController
                val signal = arg as CancellationSignal
                // Only an ApiException with a retryable status counts as interrupted; every other
                // exception, including non-API ones, maps to no credentials.
                val type = if (e is ApiException && ErrorCodes.retryableStatusCodes.contains(e.statusCode)) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }
                val message = "During begin sign in, failure response from one tap: " + e.message
                val error: GetCredentialError = when (type) {
                    "GET_CANCELED_TAG" -> GetCanceledError(message)
                    "GET_INTERRUPTED" -> GetInterruptedError(message)
                    "GET_NO_CREDENTIALS" -> NoCredentialError(message)
                    else -> GetUnknownError(message)
                }
                // The error is delivered on the controller's executor only while the signal is not
                // cancelled.
                if (!CancellationChecks.isCancelled(signal)) {
                    controller.executor.execute(BeginSignInErrorTask(controller, error, 0))
                }
            }
            23 -> {
                val controller = owner as CreatePublicKeyController
                val signal = arg as CancellationSignal
                // Retryable API statuses become CreateFailedError(0, ...); every other failure
                // becomes CreateFailedError(1, ...).
                val type = if (e is ApiException && ErrorCodes.retryableStatusCodes.contains(e.statusCode)) {
                    "CREATE_INTERRUPTED"
                } else {
                    "CREATE_UNKNOWN"
                }
                val message = "During create public key credential, fido registration failure: " + e.message
                val error: CreateCredentialError = when (type) {
                    "CREATE_CANCELED" -> CreateCanceledError(message)
                    "CREATE_INTERRUPTED" -> CreateFailedError(0, message)
                    else -> CreateFailedError(1, message)
                }
                if (!CancellationChecks.isCancelled(signal)) {
                    controller.executor.execute(CreatePublicKeyErrorTask(controller, error, 2))
                }
            }
            else -> {
                val controller = owner as SignInIntentController
                val signal = arg as CancellationSignal
                // Same mapping as the begin-sign-in branch: retryable API status gives
                // interrupted, anything else gives no credentials.
                val type = if (e is ApiException && ErrorCodes.retryableStatusCodes.contains(e.statusCode)) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }
                val message = "During get sign-in intent, failure response from one tap: " + e.message
                val error: GetCredentialError = when (type) {
                    "GET_CANCELED_TAG" -> GetCanceledError(message)
                    "GET_INTERRUPTED" -> GetInterruptedError(message)
                    "GET_NO_CREDENTIALS" -> NoCredentialError(message)
                    else -> GetUnknownError(message)
                }
                if (!CancellationChecks.isCancelled(signal)) {
                    controller.executor.execute(SignInIntentErrorTask(controller, error, 1))
                }
            }
        }
    }

    override fun onOptionMatched(option: Config.Option<*>): Boolean {
        return when (tag) {
            // Tag 1 matches options for a CaptureRequestOptions builder; every other tag uses a
            // RequestOptionConfig builder.
            1 -> CaptureRequestOptions.Builder.a(owner as CaptureRequestOptions.Builder, arg as Config, option)
            else -> RequestOptionConfig.Builder.a(owner as RequestOptionConfig.Builder, arg as Config, option)
        }
    }

    override fun onStarted(transaction: com.google.firebase.firestore.Transaction) {
        FlutterFirebaseFirestorePlugin.K(owner as FlutterFirebaseFirestorePlugin, arg as String, transaction)
    }

    override fun run(scope: IScope) {
        when (tag) {
            // Tag 11 passes the captured transaction to the gesture listener; every other tag
            // forwards the captured String and value to the Flutter plugin.
            11 -> {
                val listener = owner as SentryGestureListener
                SentryGestureListener.c(scope, arg as ITransaction, listener)
            }
            else -> SentryFlutterPlugin.Companion.c(owner as String, arg, scope)
        }
    }

    override fun accept(listener: Any?) {
        val context = owner as ListenerContext
        val loadData = arg as LoadData
        (listener as SourceEventListener).onFormatChanged(context.windowIndex, context.mediaPeriodId, loadData)
    }

    // Loads events for the context, tops up the batch from the other priorities, then attaches stored metadata.
    override fun call(input: Any?): Any? {
        val store = owner as EventStore
        val context = arg as DeliveryContext
        val database = input as SQLiteDatabase
        val config = store.config
        // The first batch is filled from the context's own priority, up to the configured batch
        // size.
        val events = store.loadEvents(database, context, config.loadBatchSize)
        for (priority in DeliveryPriority.values()) {
            if (priority != context.priority) {
                // The room left is recomputed before each other priority, and the loop stops once
                // the batch is full. For example, with a batch size of 100 and 70 events already
                // loaded, the next priority may add at most 30.
                val remaining = config.loadBatchSize - events.size
                if (remaining <= 0) {
                    break
                }
                val builder = DeliveryContext.builder()
                builder.setBackendName(context.backendName)
                if (priority == null) {
                    throw NullPointerException("Null priority")
                }
                builder.priority = priority
                // Top-up contexts copy the backend name and extras and differ only in priority.
                builder.extras = context.extras
                events.addAll(store.loadEvents(database, builder.build(), remaining))
            }
        }
        val metadataById = HashMap<Long, MutableSet<EventMetadata>>()
        val selection = StringBuilder("event_id IN (")
        // For ids 3, 7 and 12 this builds "event_id IN (3,7,12)". The ids are numeric, so they are
        // written into the selection directly.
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
        // The cursor is closed even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                // Metadata rows are grouped by event id; an event can have any number of rows.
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
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            val eventId = event.id
            // Events without metadata stay exactly as loaded.
            if (!metadataById.containsKey(eventId)) {
                continue
            }
            // The event is rebuilt with the same id and context and its metadata appended.
            // iterator.set replaces it in place, so the batch order is kept.
            val recordBuilder = event.event.toBuilder()
            for (entry in metadataById[eventId]!!) {
                recordBuilder.addMetadata(entry.name, entry.value)
            }
            val eventContext = event.context
            val record = recordBuilder.build()
            iterator.set(PersistedEvent(eventId, eventContext, record))
        }
        return events
    }
}
