/*
 * One class packs many small, unrelated roles into a kind tag and two untyped slots, primary and
 * secondary. Each constructor picks a kind and fills the slots with what that role needs. Methods
 * cast the slots to the types their role expects, so calling a method on a handler of another kind
 * fails with a ClassCastException rather than being rejected up front. The interface callbacks
 * switch on kind to route work to the right slot, while the plain helpers (header building, frame
 * logging, preference reads, splash theming, notifications, wake locks) assume that the matching
 * constructor was used. After construction, only secondary is ever reassigned.
 */
package app.bridge

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.RemoteException
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.View

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.provider.FontsContractCompat
import androidx.datastore.preferences.protobuf.f_2

import com.google.android.gms.common.GoogleApiAvailability

import javax.inject.Provider

import okio.Buffer
import okio.ByteString


import com.google.common.base.CharMatcher

import clock.UptimeClock

import codes.ErrorCode

import collectors.CheckedCollector

import com.dorbevex.im.im_app.SplashActivity
import com.google.android.gms.common.internal.Preconditions
import com.google.firebase.installations.b_2
import com.signify.hue.flutterreactiveble.ble.ReactiveBleClient
import com.signify.hue.flutterreactiveble.ble.RequestConnectionPrioritySuccess
import com.umiteam.app.R

import common.NotificationOptions
import common.WallClock

import connection.PriorityRequest

import device.DeviceContext
import device.DeviceSettings
import device.LocationState
import device.PermissionGroups
import device.PermissionTable

import dispatch.CancelHook
import dispatch.RequestDispatcher
import dispatch.RequestScheduler
import dispatch.TaggedRunnable

import disposal.Cancelable
import disposal.TaggedCancelable

import disposers.CancelableHelper
import disposers.HookCancelable

import emitter.Emitter

import java.util.concurrent.Executor

import failures.Failures

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import fonts.TypefaceResult

import headers.HeaderBuilder
import headers.ResultRunnable

import text.CharTable

import holders.ObserverHolder


import java.util.ArrayList
import java.util.Collections
import java.util.EnumMap
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger

import kotlin.coroutines.coroutineContext


import logging.Logs

import parts.HeaderSnapshot
import parts.SplitStrategy

import predraw.SplashPreDrawListener

import protocol.FrameHandler
import protocol.SettingId

import provision.Provision

import reactive.CompletionObserver
import reactive.OnSubscribeSource
import reactive.ResultObserver

import relay.RelayObserver

import requests.LogUtil
import requests.Request2
import app.dispatch2.CounterKind
import app.dispatch2.QueueRemoveRunnable

import resources.IconResource

import runtime.EventRuntime
import runtime.RuntimeConfig
import runtime.Uploader

import settings.FrameSettings

import splash.KeepCondition

import splitting.SplitIterator

import storage.StoreHandle

import strings.StringParts


import theming.ThemeDefaults


import web.WebAddress

/**
 * Multi-purpose handler whose behaviour is selected by [kind].
 */
open class TaggedHandler : Provider<Any?>, OnSubscribeSource, Provision, ResultObserver, CompletionObserver, Flow<Any?> {
    /**
     * Fixed at construction. It chooses the branch taken by get, enqueue, onSubscribe, onComplete,
     * onError, onSuccess and toString, and it implies which types the two slots hold.
     */
    @JvmField
    val kind: Int
    /**
     * First role slot, whose type depends on kind: for example a Logger for frame logging, a
     * Context for preferences and notifications, or a Provider for the get factories.
     */
    @JvmField
    var primary: Any? = null
    /**
     * Second role slot. Unlike kind it is mutable, and showNotification, awaitFirstDraw and
     * updateWakeLock reassign it after construction.
     */
    @JvmField
    var secondary: Any? = null

    constructor(kind: Int, primary: Any?, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Stores the two slots in the reverse parameter order of the three-argument constructor; flag
     * is not read.
     */
    constructor(kind: Int, secondary: Any?, primary: Any?, flag: Boolean) {
        this.kind = kind
        this.secondary = secondary
        this.primary = primary
    }

    /**
     * Leaves both slots null; flag is not read.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Kind 17 builds a field-list printer: target is used only for its class name in toString, and
     * addEntry appends name=value strings to the list in secondary.
     */
    constructor(target: Any?) {
        kind = 17
        Preconditions.checkNotNull(target)
        primary = target
        secondary = ArrayList<String>()
    }

    /**
     * Kind 18 keeps Resources plus a package name for getStringByName, kind 22 keeps only the
     * Context, and every other kind opens the preferences file read by the getters and
     * isUsingSystemTheme.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
            18 -> {
                Preconditions.checkNotNull(context)
                val resources = context.resources
                primary = resources
                // The package name comes from a resource this app ships, so getStringByName looks
                // names up in that same package.
                secondary = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue)
            }
            22 -> primary = context
            else -> {
                primary = context
                // Mode 0 is Context.MODE_PRIVATE.
                secondary = context.getSharedPreferences("flutter.", 0)
            }
        }
    }

    /**
     * Kind 26 requires source to hold a WebAddress in primary and a HeaderBuilder in secondary; it
     * keeps the address and a HeaderSnapshot made from that builder.
     */
    constructor(source: TaggedHandler) {
        kind = 26
        primary = source.primary as WebAddress
        val builder = source.secondary as HeaderBuilder
        secondary = HeaderSnapshot(builder)
    }

    constructor(context: Context, options: NotificationOptions) {
        kind = 20
        primary = context
        val builder = NotificationCompat.Builder(context, "geolocator_channel_01")
        // Priority 1 is NotificationCompat.PRIORITY_HIGH.
        builder.setPriority(1)
        secondary = builder
        // Passing false only configures the builder in secondary; nothing is posted until a later
        // call with notify set to true.
        showNotification(options, false)
    }

    /**
     * Kind 19 pairs an empty SparseIntArray with GoogleApiAvailability; every other kind sets up
     * frame logging at FINE on the FrameHandler logger.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            19 -> {
                val availability = GoogleApiAvailability.getInstance()
                primary = SparseIntArray()
                secondary = availability
            }
            else -> {
                val level = Level.FINE
                val logger = Logger.getLogger(FrameHandler::class.java.name)
                // Both slots are null-checked here because isLoggable2 and every log method cast
                // them without further checks.
                com.google.common.base.Preconditions.checkNotNull(level, "level")
                secondary = level
                com.google.common.base.Preconditions.checkNotNull(logger, "logger")
                primary = logger
            }
        }
    }

    constructor(activity: SplashActivity) {
        kind = 28
        primary = activity
        // Until awaitFirstDraw sets one, the splash is never held on screen.
        secondary = KeepCondition { false }
    }

    constructor(store: StoreHandle) {
        kind = 23
        secondary = store
    }

    /**
     * Requires a kind 20 handler, whose secondary holds the builder. It fills in title, text,
     * icon, tap action, ongoing flag and an optional colour, and posts the notification only when
     * notify is true.
     */
    fun showNotification(options: NotificationOptions, notify: Boolean) {
        val context = primary as Context
        val icon = options.icon as IconResource
        val name = icon.name
        val defType = icon.defType
        var identifier = context.resources.getIdentifier(name, defType, context.packageName)
        // getIdentifier returns 0 when nothing matches, so a missing icon falls back to a launcher
        // mipmap lookup. That lookup can also return 0.
        if (identifier == 0) {
            identifier = context.resources.getIdentifier("ic_launcher.png", "mipmap", context.packageName)
        }
        val builder = secondary as NotificationCompat.Builder
        val title = options.title as String
        builder.setContentTitle(title)
        builder.setSmallIcon(identifier)
        builder.setContentText(options.text as String)
        // Tapping the notification opens the app's launch activity. With no launch intent the
        // notification gets no content intent.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val contentIntent: PendingIntent?
        if (launchIntent != null) {
            launchIntent.setPackage(null)
            launchIntent.flags = 270532608
            contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 201326592)
        } else {
            contentIntent = null
        }
        builder.setContentIntent(contentIntent)
        builder.setOngoing(options.ongoing)
        secondary = builder
        val color = options.color as Int?
        if (color != null) {
            builder.setColor(color)
            secondary = builder
        }
        if (notify) {
            // The tag is null and the id is fixed, so each call with notify set to true replaces
            // this app's earlier notification instead of adding a second one.
            NotificationManagerCompat.from(context).notify(null, 75415, (secondary as NotificationCompat.Builder).build())
        }
    }

    /**
     * The StringBuilder is presized to the exact result length. For example, addEntry(3, "id")
     * appends "id=3", and a null value appends "id=null".
     */
    fun addEntry(value: Any?, name: String) {
        val nameLength = name.length
        val text = value.toString()
        val textLength = text.length
        val entry = StringParts.concat(StringBuilder(nameLength + 1 + textLength), name, "=", text)
        (secondary as ArrayList<String>).add(entry)
    }

    /**
     * Requires a handler whose secondary is a HeaderBuilder. Both name and value are validated
     * before anything changes, so a rejected header leaves the list untouched.
     */
    fun addHeader(name: String, value: String?) {
        val entries = (secondary as HeaderBuilder).entries
        if (name.isEmpty()) {
            throw IllegalArgumentException("name is empty")
        }
        val nameLength = name.length
        var index = 0
        for (position in 0 until nameLength) {
            val ch = name[position]
            // Only printable ASCII from 0x20 through 0x7e is accepted, so tabs, line breaks and
            // non-ASCII characters all throw.
            if (ch <= '\u001f' || ch >= '\u007f') {
                throw IllegalArgumentException(String.format(Locale.US, "Unexpected char %#04x at %d in header name: %s", Integer.valueOf(ch.code), Integer.valueOf(position), name))
            }
        }
        if (value == null) {
            throw IllegalArgumentException("value == null")
        }
        val valueLength = value.length
        for (position in 0 until valueLength) {
            val ch = value[position]
            if (ch <= '\u001f' || ch >= '\u007f') {
                throw IllegalArgumentException(String.format(Locale.US, "Unexpected char %#04x at %d in header value: %s", Integer.valueOf(ch.code), Integer.valueOf(position), value))
            }
        }
        // The list alternates name and value, so names sit at even indices. On a case-insensitive
        // match the pair is removed and index steps back two, which makes the loop recheck the
        // same slot. For example, [Accept, a, ACCEPT, b] becomes empty before the new pair is
        // added, which leaves one pair per name.
        while (index < entries.size) {
            if (name.equals(entries[index] as String, ignoreCase = true)) {
                entries.removeAt(index)
                entries.removeAt(index)
                index -= 2
            }
            index += 2
        }
        entries.add(name)
        // Validation has already rejected control characters, so trim can only strip leading and
        // trailing spaces.
        entries.add(value.trim())
    }

    /**
     * A resourceId of 0 means the attribute does not point at a theme, and in that case the
     * activity keeps its current theme.
     */
    fun applyPostSplashTheme(theme: Resources.Theme, value: TypedValue) {
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, value, true)) {
            val resourceId = value.resourceId
            if (resourceId != 0) {
                (primary as SplashActivity).setTheme(resourceId)
            }
        }
    }

    /**
     * The same TypedValue is reused, and each resolveAttribute overwrites it. The theme that gets
     * applied depends only on applyPostSplashTheme's own lookup.
     */
    open fun applySplashTheme() {
        val value = TypedValue()
        val theme = (primary as SplashActivity).theme
        theme.resolveAttribute(R.attr.windowSplashScreenBackground, value, true)
        if (theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, value, true)) {
            theme.getDrawable(value.resourceId)
        }
        theme.resolveAttribute(R.attr.splashScreenIconSize, value, true)
        applyPostSplashTheme(theme, value)
    }

    /**
     * Must run after the activity has a content view; otherwise the !! throws. The condition
     * replaces the constructor's always-false one before the pre-draw listener, which receives
     * this handler, is registered.
     */
    open fun awaitFirstDraw(condition: KeepCondition) {
        secondary = condition
        val view = (primary as SplashActivity).findViewById<View>(android.R.id.content)!!
        view.viewTreeObserver.addOnPreDrawListener(SplashPreDrawListener(this, view, 0))
    }

    /**
     * Reads from the preferences opened by the Context constructor and returns the empty default
     * when the key is unset.
     */
    fun getOtgPartition(): String {
        val string = (secondary as SharedPreferences).getString("otg_partition_2", "")
        return string!!
    }

    fun getOtgTreeUri(): String {
        val string = (secondary as SharedPreferences).getString("otg_tree_uri_2", "")
        return string!!
    }

    fun getTreeUri(): String {
        val string = (secondary as SharedPreferences).getString("tree_uri_2", "")
        return string!!
    }

    /**
     * Returns null when no string of that name exists in the package chosen at construction.
     */
    fun getStringByName(name: String): String? {
        val packageName = secondary as String
        val resources = primary as Resources
        val identifier = resources.getIdentifier(name, "string", packageName)
        if (identifier == 0) {
            return null
        }
        return resources.getString(identifier)
    }

    /**
     * Every frame log method checks this first, so message strings and hex dumps are built only
     * when FINE is enabled.
     */
    fun isLoggable2(): Boolean {
        return (primary as Logger).isLoggable(secondary as Level)
    }

    /**
     * When the key has never been written, the default is true on API 31 and above and false on
     * older versions.
     */
    fun isUsingSystemTheme(): Boolean {
        val preferences = secondary as SharedPreferences
        val mode = ThemeDefaults.DEFAULT_MODE
        return preferences.getBoolean("is_using_system_theme", Build.VERSION.SDK_INT >= 31)
    }

    /**
     * The payload is printed as hex through truncatedBody, which caps it at 64 bytes.
     */
    fun logData(direction: Int, streamId: Int, buffer: Buffer, length: Int, endStream: Boolean) {
        if (isLoggable2()) {
            (primary as Logger).log(secondary as Level, f_2.B(direction) + " DATA: streamId=" + streamId + " endStream=" + endStream + " length=" + length + " bytes=" + truncatedBody(buffer))
        }
    }

    fun logGoAway(direction: Int, lastStreamId: Int, errorCode: ErrorCode?, debugData: ByteString) {
        if (isLoggable2()) {
            val logger = primary as Logger
            val level = secondary as Level
            val directionName = f_2.B(direction)
            val errorName = errorCode.toString()
            val length = debugData.size
            val buffer = Buffer()
            // The debug data is copied into a fresh Buffer so that truncatedBody can snapshot it.
            buffer.write(debugData)
            logger.log(level, directionName + " GO_AWAY: lastStreamId=" + lastStreamId + " errorCode=" + errorName + " length=" + length + " bytes=" + truncatedBody(buffer))
        }
    }

    fun logPing(direction: Int, data: Long) {
        if (isLoggable2()) {
            (primary as Logger).log(secondary as Level, f_2.B(direction) + " PING: ack=false bytes=" + data)
        }
    }

    fun logRstStream(direction: Int, streamId: Int, errorCode: ErrorCode?) {
        if (isLoggable2()) {
            (primary as Logger).log(secondary as Level, f_2.B(direction) + " RST_STREAM: streamId=" + streamId + " errorCode=" + errorCode)
        }
    }

    fun logSettings(direction: Int, settings: FrameSettings) {
        if (isLoggable2()) {
            val logger = primary as Logger
            val level = secondary as Level
            val builder = StringBuilder().append(f_2.B(direction)).append(" SETTINGS: ack=false settings=")
            // Only settings marked as set are copied, with their values read from the array at
            // each setting's id. EnumMap prints them in enum declaration order.
            val map = EnumMap<SettingId, Int>(SettingId::class.java)
            for (setting in SettingId.values()) {
                if (settings.isSet(setting.id)) {
                    val id = setting.id
                    map.put(setting, (settings.values as IntArray)[id])
                }
            }
            logger.log(level, builder.append(map.toString()).toString())
        }
    }

    fun logWindowUpdate(direction: Int, streamId: Int, increment: Long) {
        if (isLoggable2()) {
            (primary as Logger).log(secondary as Level, f_2.B(direction) + " WINDOW_UPDATE: streamId=" + streamId + " windowSizeIncrement=" + increment)
        }
    }

    /**
     * Both outcomes are posted to the executor in secondary rather than run on the calling thread.
     * Code 0 delivers the typeface, and any other code is passed on as the failure reason.
     */
    fun onTypefaceResult(result: TypefaceResult) {
        val executor = secondary as Executor
        val callback = primary as FontsContractCompat.FontRequestCallback
        val code = result.result
        if (code == 0) {
            val typeface = result.typeface
            executor.execute(TaggedRunnable(3, callback, typeface, false))
            return
        }
        executor.execute(ResultRunnable(code, 5, callback))
    }

    @Throws(RemoteException::class)
    fun sendMessage(what: Int, bundle: Bundle, replyTo: Messenger) {
        val message = Message.obtain()
        message.what = what
        message.arg1 = 1
        message.data = bundle
        message.replyTo = replyTo
        (primary as Messenger).send(message)
    }

    /**
     * apply writes to disk in the background but updates the in-memory map at once, so getTreeUri
     * sees the new value immediately.
     */
    fun setTreeUri(uri: String) {
        (secondary as SharedPreferences).edit().putString("tree_uri_2", uri).apply()
    }

    /**
     * Needs the SplitStrategy placed in secondary by splitOn. The returned list is read-only.
     */
    fun split(sequence: CharSequence): List<String> {
        val strategy = secondary as SplitStrategy
        val iterator = SplitIterator(strategy, this, sequence)
        val list = ArrayList<String>()
        while (iterator.hasNext()) {
            list.add(iterator.next() as String)
        }
        return Collections.unmodifiableList(list)
    }

    /**
     * Kinds 13 and 15 hand the cancelable to a holder in primary, kind 16 forwards it to the
     * observer in primary, and all other kinds give it to the observer in secondary.
     */
    override fun onSubscribe(cancelable: Cancelable) {
        when (kind) {
            13 -> CancelableHelper.setOnce(primary as ObserverHolder, cancelable)
            15 -> CancelableHelper.setOnce(primary as RelayObserver, cancelable)
            16 -> (primary as ResultObserver).onSubscribe(cancelable)
            else -> CancelableHelper.replace(secondary as RelayObserver, cancelable)
        }
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Runs the start action on a checked collector before delegating to the upstream stream.
        val checkedCollector = CheckedCollector(collector, coroutineContext)
        // The checked collector is released in finally even if the start action throws. Such a
        // throw propagates, and the upstream in secondary is then never collected.
        try {
            (primary as suspend (FlowCollector<Any?>) -> Unit).invoke(checkedCollector)
        } finally {
            checkedCollector.releaseIntercepted()
        }
        (secondary as Flow<Any?>).collect(collector)
    }

    /**
     * In both branches the cancel hook is attached to the emitter before the item joins a pending
     * queue. Kind 3 queues on a RequestScheduler, and other kinds queue on a RequestDispatcher.
     */
    override fun enqueue(emitter: Emitter) {
        when (kind) {
            3 -> {
                val request = primary as Request2
                val queued = CounterKind(request, emitter)
                val canceller = QueueRemoveRunnable(this, queued)
                CancelableHelper.setOn(emitter, TaggedCancelable(canceller, 0))
                val digits = CharTable.CHARS
                if (LogUtil.isLoggable(3)) {
                    // The identity hash code tells apart requests that share a class name.
                    LogUtil.log("QUEUED   %s(%d)", request.javaClass.simpleName, System.identityHashCode(request))
                }
                (secondary as RequestScheduler).pending.add(queued)
            }
            else -> {
                val request = primary as Request2
                val queued = CounterKind(request, emitter)
                val hook = CancelHook(0, this, queued)
                CancelableHelper.setOn(emitter, HookCancelable(hook))
                val digits = CharTable.CHARS
                if (LogUtil.isLoggable(3)) {
                    LogUtil.log("QUEUED   %s(%d)", request.javaClass.simpleName, System.identityHashCode(request))
                }
                (secondary as RequestDispatcher).pending.add(queued)
            }
        }
    }

    /**
     * Acts as a factory: each call pulls fresh values from the providers in the slots and builds a
     * new object, so nothing is cached between calls.
     */
    override fun get(): Any? {
        when (kind) {
            1 -> {
                val wallClock = WallClock()
                val uptimeClock = UptimeClock()
                val value = (primary as Provider<*>).get()
                val dependency = secondary as Provider<*>
                val uploader = value as Uploader
                val config = RuntimeConfig.DEFAULT
                // Fresh clocks and the default config are built on each call. The second provider
                // itself is passed on, not a value taken from it.
                return EventRuntime(wallClock, uptimeClock, config, uploader, dependency)
            }
            7 -> {
                val deviceContext = (primary as Provider<*>).get() as DeviceContext
                val table = (secondary as Provider<*>).get() as Array<Array<String>>
                return PermissionGroups(deviceContext, table)
            }
            8 -> {
                val resolver = (primary as Provider<*>).get() as ContentResolver
                val manager = (secondary as Provider<*>).get() as LocationManager
                return LocationState(resolver, manager)
            }
            9 -> {
                val deviceContext = (primary as Provider<*>).get() as DeviceContext
                val table = (secondary as Provider<*>).get() as Array<Array<String>>
                return PermissionTable(deviceContext, table)
            }
            else -> {
                val context = (primary as Provider<*>).get() as Context
                val settings = (secondary as Provider<*>).get() as DeviceSettings
                // The result is a kind 10 handler built with the three-argument constructor.
                return TaggedHandler(10, context, settings)
            }
        }
    }

    /**
     * Kind 15 forwards completion. Every other kind turns completion into a result for the
     * observer in primary: a non-fatal throw becomes onError, a null result becomes a
     * NullPointerException error, and anything else becomes onSuccess.
     */
    override fun onComplete() {
        when (kind) {
            15 -> (secondary as CompletionObserver).onComplete()
            else -> {
                val observer = primary as ResultObserver
                val target = (secondary as PriorityRequest).target as b_2
                val success: RequestConnectionPrioritySuccess?
                try {
                    success = ReactiveBleClient.t(target.b as String)
                } catch (error: Throwable) {
                    // Fatal errors are rethrown here rather than sent to the observer.
                    Failures.throwIfFatal(error)
                    observer.onError(error)
                    return
                }
                if (success == null) {
                    observer.onError(NullPointerException("The value supplied is null"))
                } else {
                    observer.onSuccess(success)
                }
            }
        }
    }

    /**
     * Kinds 13 and 15 report to the observer in secondary; all other kinds report to the observer
     * in primary.
     */
    override fun onError(error: Throwable) {
        when (kind) {
            13 -> (secondary as ResultObserver).onError(error)
            15 -> (secondary as CompletionObserver).onError(error)
            16 -> (primary as ResultObserver).onError(error)
            else -> (primary as ResultObserver).onError(error)
        }
    }

    override fun onSuccess(value: Any?) {
        when (kind) {
            13 -> (secondary as ResultObserver).onSuccess(value)
            else -> (primary as ResultObserver).onSuccess(value)
        }
    }

    override fun toString(): String {
        when (kind) {
            // Joins the entries with ", " inside braces after the target's simple class name. For
            // example, a target of class Foo with entries [id=3, name=x] prints Foo{id=3, name=x}.
            17 -> {
                val builder = StringBuilder(100)
                builder.append(primary!!::class.java.simpleName)
                builder.append('{')
                val entries = secondary as ArrayList<String>
                val size = entries.size
                for (i in 0 until size) {
                    builder.append(entries[i])
                    if (i < size - 1) {
                        builder.append(", ")
                    }
                }
                return builder.append('}').toString()
            }
            26 -> return "Request{url=" + (primary as WebAddress) + "}"
            else -> return super.toString()
        }
    }

    companion object {
        @JvmStatic
        fun truncatedBody(buffer: Buffer): String {
            val size = buffer.size
            if (size <= 64L) {
                return buffer.snapshot().hex()
            }
            return buffer.snapshot(minOf(size, 64L).toInt()).hex() + "..."
        }

        @JvmStatic
        fun updateWakeLock(handler: TaggedHandler, enabled: Boolean, stayAwake: Boolean) {
            synchronized(handler) {
                if (enabled && handler.secondary as PowerManager.WakeLock? == null) {
                    val context = handler.primary as Context
                    // A result other than 0, PackageManager.PERMISSION_GRANTED, logs a warning and
                    // returns without creating a lock.
                    if (context.checkSelfPermission("android.permission.WAKE_LOCK") != 0) {
                        Logs.warn("WAKE_LOCK permission not granted, can't acquire wake lock for playback")
                        return
                    }
                    val powerManager = context.getSystemService("power") as PowerManager?
                    if (powerManager == null) {
                        Logs.warn("PowerManager is null, therefore not creating the WakeLock.")
                        return
                    }
                    // Level 1 is PowerManager.PARTIAL_WAKE_LOCK. Because reference counting is
                    // turned off, one release undoes any number of acquire calls.
                    val lock = powerManager.newWakeLock(1, "ExoPlayer:WakeLockManager")
                    handler.secondary = lock
                    lock.setReferenceCounted(false)
                }
                // If no lock was ever created, for example because the first call was disabled,
                // there is nothing to release.
                val lock = handler.secondary as PowerManager.WakeLock? ?: return
                if (enabled && stayAwake) {
                    lock.acquire()
                } else {
                    lock.release()
                }
            }
        }

        @JvmStatic
        fun splitOn(separator: Char): TaggedHandler {
            val matcher = CharMatcher.`is`(separator)
            return TaggedHandler(2, SplitStrategy(matcher), CharMatcher.none(), false)
        }
    }
}
