/*
 * Gives one untyped delegate many unrelated callback roles: each method casts the delegate to the
 * one type that method needs, so an instance only works for the methods that match what it was
 * built with. Any other method throws on the cast. The roles are a one-segment DASH index, a
 * binder call that signals credential state, a cache of direct short buffers, a location-mode
 * stream, menu hover and panel handling, passkey restore replies, audio sink errors, pending
 * callbacks, server time sync, and contact upserts into SQLite.
 */
package app.bridge2

import actionbar.ToolbarController
import android.app.Activity
import android.bluetooth.BluetoothGattDescriptor
import android.content.ContentValues
import android.content.Context
import android.content.IntentFilter
import android.os.RemoteException
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.RestoreCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.identitycredentials.SignalCredentialStateRequest
import com.google.android.gms.internal.identity_credentials.zzc
import com.google.android.gms.internal.identity_credentials.zzh
import com.google.android.gms.tasks.TaskCompletionSource
import identityclient.IdentityClient
import identityclient.IdentityService
import identityclient.IdentityServiceProxy
import identityclient.ResultCallbackStub
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.model.RuntimeRemoteException
import com.google.android.gms.maps.model.VisibleRegion

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Predicate
import javax.inject.Provider
import kotlin.reflect.KClass

import app.ui.layout.MenuCallback
import app.ui.layout.MenuEntry
import app.ui.layout.MenuModel
import app.ui.layout.NestedMenuPopup
import app.ui.layout.PopupMenuInfo

import app.channel2.ContactDto
import app.channel2.ContactHostApi
import app.contacts.ContactDatabase
import app.contacts.ContactRecord
import cleanup.CancelTask
import devices.LocationStatus
import disposables.CancelActionDisposable
import disposables.DisposableSlots
import listutils.CollectionUtils
import readiness.PendingCallback
import audioevents.AudioEventDispatcher
import audiorender.AudioRendererImpl
import audiorender.DispatchTask
import dash.DashSource
import androidx.media3.exoplayer.dash.DashSegmentIndex
import devices.DescriptorEvent
import devices.LocationModeReceiver
import locationmode.LocationModeSource
import androidx.media3.exoplayer.dash.manifest.RangedUri
import passkeyapi.PasskeyError
import passkeyapi.ReplyWrapper
import passkeys.MultiHolder
import pending.PendingHolder
import resolution.ResolvedItem
import java.lang.reflect.Proxy
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONException

import medialog.MediaLog
import runnables.DeferredTask
import timesync.ServerTimeSync
import widgets.MenuHoverListener

import workflow.Step
import windowlayout.ConsumerHandler
import windowlayout.ListenerSubscription

class DelegatingAdapter(@JvmField var delegate: Any?) : Provider<Any>, ObservableOnSubscribe<Any>, Predicate<Any>,
    CredentialManagerCallback<GetCredentialResponse, GetCredentialException>, MenuHoverListener, MenuCallback,
    DashSegmentIndex, RemoteCall<Any, Any>, ContactHostApi {

    /** [delegate] as the RTC engine's event sink names it: the session its events go to. */
    val engine: Any? get() = delegate

    /** Creates the backing store selected by [kind]. */
    constructor(kind: Int) : this(
        when (kind) {
            // Any other kind, including 0 and negatives, gives an unbounded PriorityBlockingQueue.
            // Kind 4 gives the LinkedHashMap that getCachedShortBuffer casts the delegate to.
            3 -> AtomicLong()
            4 -> LinkedHashMap<Any?, Any?>()
            7 -> CopyOnWriteArrayList<Any?>()
            15 -> AtomicReference<Any?>(null)
            else -> PriorityBlockingQueue<Any>()
        }
    )

    /**
     * withStep needs this form, because it casts the delegate to List.
     */
    constructor(steps: List<*>) : this(steps as Any?)

    /**
     * With a null delegate, hideKeyboard does nothing and test returns false for every event.
     * Methods that cast to a non-null type throw.
     */
    constructor() : this(null as Any?)

    // Single-segment index: every query resolves to the one segment.
    override fun isExplicit(): Boolean {
        return true
    }

    override fun getFirstSegmentNum(): Long {
        return 0L
    }

    override fun getAvailableSegmentCount(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return 1L
    }

    override fun getTimeUs(segmentNum: Long): Long {
        return 0L
    }

    /**
     * The ResultCallbackStub wraps taskSource, so the service's reply completes that task. The
     * callback, the delegate request and the API metadata go into the parcel in that order, which
     * the remote side must read in the same order. The call is sent as transaction 10 and this
     * method returns without waiting for the result.
     */
    override fun accept(client: Any, taskSource: Any) {
        val source = taskSource as TaskCompletionSource<*>
        val request = delegate as SignalCredentialStateRequest
        val identityClient = client as IdentityClient
        val callback = ResultCallbackStub(3, source)
        val service = identityClient.service as IdentityService
        val apiMetadata = zzh.zza(identityClient.context)
        val proxy = service as IdentityServiceProxy
        val parcel = proxy.obtainAndWriteInterfaceToken()
        zzc.zzc(parcel, callback)
        zzc.zzb(parcel, request)
        zzc.zzb(parcel, apiMetadata)
        proxy.transactAndReadExceptionReturnVoid(10, parcel)
    }

    /** Returns a cleared buffer cached under [key], reallocating when it is missing or too small. */
    fun getCachedShortBuffer(size: Int, key: String): ShortBuffer {
        // The delegate must be the map built by kind 4. Keys are labels, and the values are
        // buffers from earlier calls.
        val buffers = delegate as LinkedHashMap<String, Any?>
        var cached = buffers.get(key)
        // For example, a cached capacity of 512 with size 1024 is reallocated. With size 256 the
        // cached buffer is reused with its limit set to 256.
        if (cached == null || (cached as ShortBuffer).capacity() < size) {
            // Each short takes two bytes, so 1024 shorts allocate 2048 bytes. A size above
            // Int.MAX_VALUE / 2 overflows to a negative byte count, which allocateDirect rejects.
            cached = ByteBuffer.allocateDirect(size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        }
        val buffer = cached as ShortBuffer
        (buffer as Buffer).clear()
        (buffer as Buffer).limit(size)
        // The put runs on every call, so a new allocation replaces the old entry and the old
        // buffer is dropped.
        buffers.put(key, cached)
        return buffer
    }

    /**
     * Returning false leaves the selection unhandled here.
     */
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        return false
    }

    /**
     * getTimeUs is 0, getSegmentNum is always 0 and the duration is the whole period, so the one
     * segment covers the full period, whatever time is asked for.
     */
    override fun getDurationUs(segmentNum: Long, periodDurationUs: Long): Long {
        return periodDurationUs
    }

    /**
     * The current state is emitted before the receiver is registered. After that,
     * LocationModeReceiver is built with this emitter and receives each MODE_CHANGED broadcast.
     */
    override fun subscribe(emitter: ObservableEmitter<Any>) {
        val source = delegate as LocationModeSource
        val enabled = (source.locationStatus as LocationStatus).isEnabled()
        val receiver = LocationModeReceiver(this, emitter)
        emitter.onNext(enabled)
        (source.context as Context).registerReceiver(receiver, IntentFilter("android.location.MODE_CHANGED"))
        // The CancelTask holds the receiver and becomes the emitter's disposable, so disposing the
        // subscription runs it.
        val cleanup = CancelTask(1, this, receiver)
        DisposableSlots.replace(emitter, CancelActionDisposable(cleanup))
    }

    override fun getSegmentNum(timeUs: Long, periodDurationUs: Long): Long {
        return 0L
    }

    // -9223372036854775807L marks an unset time.
    override fun getNextSegmentAvailableTimeUs(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return -9223372036854775807L
    }

    /**
     * Each call reads the Context from the provider and builds a new schema manager. It uses the
     * fixed database name and the current schema version, so instances are not shared between
     * calls.
     */
    override fun get(): Any {
        val context = (delegate as Provider<*>).get() as Context
        val schemaVersion = EventStoreModule_SchemaVersionFactory.schemaVersion()
        return SchemaManager_Factory.newInstance(context, "com.google.android.datatransport.events", schemaVersion)
    }

    /**
     * The delegate is the only RangedUri. It is returned for any segment number, including ones
     * past the single segment.
     */
    override fun getSegmentUrl(segmentNum: Long): RangedUri {
        return delegate as RangedUri
    }

    /** Registers a reflective consumer proxy as window layout listener on [component]. */
    fun addLayoutInfoListener(
        component: Any,
        type: KClass<*>,
        activity: Activity,
        callback: (Any) -> Unit
    ): ListenerSubscription {
        // The array order matches the (Activity, Consumer) parameters of the method looked up
        // below.
        val args = arrayOfNulls<Any>(2)
        args[0] = activity
        val handler = ConsumerHandler(type, callback)
        // The proxy implements Consumer as loaded through the delegate class loader.
        // ConsumerHandler gets every call on it and is built with type and callback.
        val proxy = Proxy.newProxyInstance(delegate as ClassLoader, arrayOf<Class<*>>(consumerClass()), handler)
        args[1] = proxy
        // This is looked up by name at runtime. A component without this method throws
        // NoSuchMethodException, and errors thrown by the listener method come back wrapped by
        // invoke.
        component.javaClass.getMethod("addWindowLayoutInfoListener", Activity::class.java, consumerClass())
            .invoke(component, *args)
        // The remove method is looked up now and returned with the same proxy, so the subscription
        // can unregister exactly the listener added above.
        val method = component.javaClass.getMethod("removeWindowLayoutInfoListener", consumerClass())
        return ListenerSubscription(method, component, proxy)
    }

    fun getMapRegion(): VisibleRegion {
        try {
            return (delegate as IProjectionDelegate).visibleRegion
        } catch (e: RemoteException) {
            // Binder failures are rethrown wrapped in RuntimeRemoteException.
            throw RuntimeRemoteException(e)
        }
    }

    fun hideKeyboard() {
        // A null view is allowed. The keyboard is then left as it is.
        val view = delegate as View?
        if (view != null) {
            (view.context.getSystemService("input_method") as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun getFirstAvailableSegmentNum(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return 0L
    }

    /**
     * Only messages posted with this menu as token are removed, which cancels the delayed task
     * that onItemHoverEnter scheduled for it.
     */
    override fun onItemHoverExit(menu: MenuModel, item: MenuItem) {
        (delegate as NestedMenuPopup).handler.removeCallbacksAndMessages(menu)
    }

    override fun onMenuModeChange(menu: MenuModel) {
        // When the overflow menu is showing, only the panel-closed notice is sent. Otherwise the
        // menu is reported as opened only if onPreparePanel agrees.
        val controller = delegate as ToolbarController
        val windowCallback = controller.windowCallback
        if (controller.toolbarWrapper.toolbar.isOverflowMenuShowing()) {
            windowCallback.onPanelClosed(108, menu)
            return
        }
        if (windowCallback.onPreparePanel(0, null, menu)) {
            windowCallback.onMenuOpened(108, menu)
        }
    }

    override fun onItemHoverEnter(menu: MenuModel, item: MenuEntry) {
        val popup = delegate as NestedMenuPopup
        val handler = popup.handler
        // A null token clears every pending callback, so at most one hover task waits at a time.
        handler.removeCallbacksAndMessages(null)
        val showingMenus = popup.showingMenus
        val size = showingMenus.size
        var index = 0
        // This is a linear search by identity. For example, with showingMenus [A, B, C], hovering
        // in B stops at index 1.
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (showingMenus.get(index) as PopupMenuInfo).menu) {
                break
            }
            index++
        }
        // A menu that is not showing schedules nothing.
        if (index == -1) {
            return
        }
        index++
        val nextInfo = if (index < showingMenus.size) showingMenus.get(index) as PopupMenuInfo else null
        // The task runs 200 ms after the hover and is tokened by the menu, so leaving that menu
        // earlier cancels it.
        handler.postAtTime(DeferredTask(5, this, nextInfo, item, menu), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun onError(error: GetCredentialException) {
        // The checks run in order. Unsupported and provider-configuration errors both map to
        // restore-credential-unsupported, and any other type is reported with its type string and
        // error message.
        val bridgeError = if (error is NoCredentialException) {
            PasskeyError("android-no-credential", error.message, "")
        } else if (error is GetCredentialCancellationException) {
            PasskeyError("cancelled", error.message, "")
        } else if (error !is GetCredentialUnsupportedException && error !is GetCredentialProviderConfigurationException) {
            PasskeyError("android-unhandled: " + error.type, error.message, error.errorMessage)
        } else {
            PasskeyError(
                "restore-credential-unsupported",
                "Restore credentials need Google Play services 24.22 or newer.",
                error.message
            )
        }
        (delegate as ReplyWrapper).fail(bridgeError)
    }

    /**
     * The delegate's reply channel gets exactly one outcome per call, either reply or fail.
     */
    override fun onResult(result: GetCredentialResponse) {
        val callback = delegate as ReplyWrapper
        val credential = result.credential
        if (credential is RestoreCredential) {
            val json = credential.authenticationResponseJson
            try {
                val restored = MultiHolder.parseAuthentication(json)
                val results = callback.results
                // The restored result goes to the front of the callback's own results list, which
                // is changed in place, and the whole list is sent.
                results.add(0, restored)
                callback.channelReply.reply(results)
                return
            } catch (e: JSONException) {
                // A response that is not valid JSON fails the reply and sends nothing.
                callback.fail(e)
                return
            }
        }
        // Any credential that is not a RestoreCredential is rejected and named by its class.
        callback.fail(
            Exception(
                "Credential is of type " + credential.javaClass.name +
                    ", but should be of type RestoreCredential"
            )
        )
    }

    override fun getSegmentCount(periodDurationUs: Long): Long {
        return 1L
    }

    fun onAudioSinkError(error: Exception) {
        // The error is always logged. It reaches listeners only when the dispatcher has a handler,
        // and then on that handler's thread.
        MediaLog.error("Audio sink error", error)
        val dispatcher: AudioEventDispatcher = (delegate as AudioRendererImpl).eventDispatcher
        val handler = dispatcher.handler
        if (handler != null) {
            handler.post(DispatchTask(dispatcher, error, 8))
        }
    }

    /** Stores [value] and notifies every callback queued before it arrived. */
    fun onResolved(value: ResolvedItem) {
        val holder = delegate as PendingHolder
        // The value is set before any callback runs, so callbacks that read the holder already see
        // it.
        holder.value = value
        val iterator = (holder.pendingCallbacks as LinkedList<*>).iterator()
        while (iterator.hasNext()) {
            (iterator.next() as PendingCallback).notifyReady()
        }
        (holder.pendingCallbacks as LinkedList<*>).clear()
        holder.pendingRequest = null
    }

    fun onServerTimeSynced() {
        val source = delegate as DashSource
        // The offset is read under the sync lock. Before sync is initialized, the unset marker is
        // used in its place.
        val offset = synchronized(ServerTimeSync.LOCK) {
            if (ServerTimeSync.initialized) ServerTimeSync.realtimeOffsetMs else -9223372036854775807L
        }
        source.elapsedRealtimeOffsetMs = offset
        // The manifest is processed again only after the offset is stored, so it uses the new
        // value.
        source.processManifest(true)
    }

    fun withStep(step: Step): DelegatingAdapter {
        // The combined list goes into a new adapter. This adapter keeps its own delegate.
        return DelegatingAdapter(CollectionUtils.combine(step, delegate as List<*>))
    }

    override fun test(event: Any): Boolean {
        // The comparison uses equals with the delegate descriptor, so with a null delegate every
        // event is filtered out.
        return ((event as DescriptorEvent).descriptor as BluetoothGattDescriptor)
            .equals(delegate as BluetoothGattDescriptor?)
    }

    @Throws(ClassNotFoundException::class)
    fun consumerClass(): Class<*> {
        // The class is loaded on every call. addLayoutInfoListener calls this three times.
        return (delegate as ClassLoader).loadClass("java.util.function.Consumer")
    }

    override fun upsertContact(contactDto: ContactDto) {
        val userId = contactDto.userId
        val displayName = contactDto.displayName
        // Both fields are checked before the database is touched, so a bad DTO writes nothing.
        if (userId == null || displayName == null) {
            throw IllegalArgumentException("upsertContact 缺 userId 或 displayName")
        }
        val database = delegate as ContactDatabase
        val avatarPath = contactDto.avatarPath
        // Locking on the database serializes this write with upsertContacts.
        synchronized(database) {
            val values = ContentValues().apply {
                put("userId", userId)
                put("displayName", displayName)
                if (avatarPath != null) {
                    put("avatarPath", avatarPath)
                } else {
                    // A null avatar is written as SQL NULL on purpose, so a replaced row drops any
                    // older avatar.
                    putNull("avatarPath")
                }
            }
            // 5 = replace on conflict
            database.writableDatabase.insertWithOnConflict("contacts", null, values, 5)
        }
    }

    override fun upsertContacts(contactDtos: List<ContactDto>) {
        val list = ArrayList<ContactRecord>(contactDtos.size)
        for (next in contactDtos) {
            val userId = next.userId
            val displayName = next.displayName
            // Every DTO is checked before any write. One bad entry throws, and the database is
            // left unchanged.
            if (userId == null || displayName == null) {
                throw IllegalArgumentException("upsertContacts 有一筆缺 userId 或 displayName")
            }
            list.add(ContactRecord(userId, displayName, next.avatarPath))
        }
        val database = delegate as ContactDatabase
        synchronized(database) {
            // An empty list returns without opening a transaction.
            if (list.isEmpty()) {
                return@synchronized
            }
            database.writableDatabase.apply {
                // All rows go into one transaction. If an insert throws, endTransaction runs
                // without setTransactionSuccessful and every row is rolled back.
                beginTransaction()
                try {
                    for (contactRecord in list) {
                        val values = ContentValues().apply {
                            put("userId", contactRecord.mUserId)
                            put("displayName", contactRecord.mDisplayName)
                            val avatarPath = contactRecord.mAvatarPath
                            if (avatarPath != null) {
                                put("avatarPath", avatarPath)
                            } else {
                                putNull("avatarPath")
                            }
                        }
                        // Replace on conflict: a row that clashes on a unique constraint is
                        // deleted and the new one inserted.
                        insertWithOnConflict("contacts", null, values, 5)
                    }
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
        }
    }
}
