/*
 * Packs many unrelated roles into one class: the integer kind picks the behaviour, and two untyped
 * slots, first and second, hold what that role needs. The roles are passkey creation, restore and
 * signal calls through Credential Manager with error mapping, RxJava Single observer wrappers, a
 * linked queue for many producers and one consumer, Flow forwarding, media data source and audio
 * offload helpers, an action mode wrapper and a byte channel wrapper. Most methods cast the slots
 * without checking kind, so an object must come from the constructor that fills what the called
 * method reads. The companion holds WebAuthn JSON builders and parsers that keep no state.
 */
package passkeys

import actionmode.ModeCallback
import actionmode.ModeHandle
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodec
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsAnimation
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.SignalCredentialStateRequest
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import androidx.media3.common.FlagSet
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.extractor.Extractor
import appdelegate.AnimatorListenerBridge
import appdelegate.CompatDelegate
import appdelegate.ModeHost
import audiomanagers.AudioManagers
import audioutil.AudioUtil
import common.AudioAttrs
import common.MimeLookup
import common.TrackFormat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.internal.ViewUtils
import io.ktor.utils.io.ByteWriteChannel
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.Exceptions
import io.reactivex.internal.disposables.DisposableHelper
import io.reactivex.internal.queue.MpscLinkedQueue
import io.reactivex.internal.fuseable.SimplePlainQueue
import java.io.IOException
import java.lang.reflect.Constructor
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import java.util.stream.Collectors
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.io.Sink
import okio.Buffer
import okio.ByteString
import okio.Options
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import passkeyapi.AuthenticationResponse
import passkeyapi.AuthenticatorSelection
import passkeyapi.JsonMapper
import passkeyapi.PasskeyError
import passkeyapi.PasskeyRequests
import passkeyapi.PluginHost
import passkeyapi.RegistrationResponse
import passkeyapi.RelyingParty
import passkeyapi.ReplyWrapper
import passkeyapi.RestoreCallback
import passkeyapi.SignalCallback
import passkeyapi.UserEntity
import queuenodes.QueueNode
import configs.KeyedConfig
import credentialclient.CreateRequest
import credentialclient.CredentialClient
import credentialclient.CredentialManagers
import credentialclient.ProviderFactory
import credentialclient.ProviderHandle
import domerrors.NoProviderError
import helpers.TaskExecutor
import insets.BoundsConverter
import insets.ViewAnimator
import insets.ViewSupport
import offload.OffloadSupport
import offloadapi.OffloadApi31
import offloadbuild.OffloadSupportBuilder
import requestinfo.RequestDisplayInfo
import constraints.DurationConstraint
import constraints.SizeConstraint
import holders.ValueHolder
import bridges.SignalResultBridge
import sourceconfigs.PairSource

class MultiHolder : Flow<Any?>, DataSource.Factory, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>, PasskeyRequests, SingleObserver<Any?>, SimplePlainQueue<Any?>, ByteWriteChannel, ModeCallback, OnApplyWindowInsetsListener {
    /**
     * Selects which branch of clear, collect, onSubscribe, onError, onSuccess and toString runs.
     * Constructors set it, and the (Context, Int) constructor may overwrite the kind it was given
     * with 2.
     */
    @JvmField
    var kind: Int = 0
    /**
     * Main slot whose type depends on the constructor. Examples are the producer reference of the
     * queue (kind 22), the wrapped observer, channel or mode callback, the Context for data
     * sources, the ReplyWrapper for creation results, and the PluginHost for passkey calls (kind
     * 8).
     */
    @JvmField
    var first: Any? = null
    /**
     * Companion slot. It holds, for example, the consumer reference of the queue, the Consumer or
     * Function an observer wrapper applies, the map cached by getCachedMap, the variable-rate
     * answer cached by queryOffloadMode, or the flag that turns on conditional create error
     * mapping.
     */
    @JvmField
    var second: Any? = null
    /** Kind 8: the signal of the pending credential request, which a cancel request cancels. */
    @JvmField
    var cancellationSignal: Any? = null

    /**
     * Stores both values as given, so the caller must pick the kind that matches what the methods
     * will cast them to.
     */
    constructor(kind: Int, first: Any?, second: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Fills the slots from the kind alone. Kind 22 starts the queue with one empty node shared by
     * both references, so isEmpty is true and poll returns null until an offer links a node after
     * it. Any kind not listed gets only a fresh HashMap in first.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            12 -> {
                first = AtomicLong()
                second = AtomicLong()
            }
            18 -> {
                first = HashMap<Any, Any>()
                second = KeyedConfig.EMPTY
            }
            20 -> {
                first = ReentrantLock()
                second = LinkedHashMap<Any, Any>()
            }
            22 -> {
                val initial: QueueNode = QueueNode()
                val producerNode: AtomicReference<QueueNode> = AtomicReference()
                first = producerNode
                val consumerNode: AtomicReference<QueueNode> = AtomicReference()
                second = consumerNode
                // Both references point at the same sentinel node. Its value stays null, and poll
                // never returns the sentinel itself, only values of nodes linked after it.
                consumerNode.lazySet(initial)
                producerNode.getAndSet(initial)
            }
            else -> {
                first = HashMap<Any, Any>()
            }
        }
    }

    /**
     * Sets only the kind; the flag is ignored and both slots stay null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Stores the two values swapped: the first argument goes into second and the second argument
     * into first.
     */
    constructor(kind: Int, first: Any?, second: Any?, flag: Boolean) {
        this.kind = kind
        this.second = first
        this.first = second
    }

    /**
     * Kind 10 copies the pair from the source, with primary going into first and secondary into
     * second.
     */
    constructor(source: PairSource) {
        this.kind = 10
        this.first = source.primary
        this.second = source.secondary
    }

    /**
     * Kind 27 keeps the application context, or null when the context is null. Any other kind is
     * replaced by 2 and needs a non-null context, because the !! throws NullPointerException
     * otherwise.
     */
    constructor(context: Context?, kind: Int) {
        this.kind = kind
        when (kind) {
            27 -> {
                this.first = context?.applicationContext
            }
            else -> {
                // Same state as the (Context, BaseSourceFactory) constructor with a default factory
                this.kind = 2
                this.first = context!!.applicationContext
                this.second = DefaultHttpDataSource.Factory()
            }
        }
    }

    /**
     * Kind 2 keeps the application context rather than the given one, together with the factory
     * that createDataSource draws base sources from.
     */
    constructor(context: Context, factory: DataSource.Factory) {
        kind = 2
        this.first = context.applicationContext
        this.second = factory
    }

    /**
     * Kind 24 keeps the flag set and copies from sparseArray only the event times of the flags in
     * that set. Every flag must have an entry there: a missing entry yields null, which fails the
     * cast to EventTime.
     */
    constructor(flagSet: FlagSet, sparseArray: SparseArray<*>) {
        kind = 24
        first = flagSet
        val sparseArray2: SparseArray<AnalyticsListener.EventTime> = SparseArray<AnalyticsListener.EventTime>(flagSet.size())
        for (index in 0 until flagSet.size()) {
            // FlagSet.get checks the index and gives the flags in ascending order
            val keyAt: Int = flagSet.get(index)
            val put: AnalyticsListener.EventTime = sparseArray.get(keyAt) as AnalyticsListener.EventTime
            // Because the keys come in ascending order, each append lands after the last key
            // instead of needing an insertion search.
            sparseArray2.append(keyAt, put)
        }
        second = sparseArray2
    }

    /**
     * Kind 8 keeps the host that supplies the contexts for startRestoreCredentialCreation and
     * signalCredentialState.
     */
    constructor(host: PluginHost) {
        kind = 8
        first = host
    }

    /**
     * Kind 6 keeps the crypto info together with a pattern of zero encrypted and zero skipped
     * blocks.
     */
    constructor(cryptoInfo: MediaCodec.CryptoInfo) {
        kind = 6
        first = cryptoInfo
        second = MediaCodec.CryptoInfo.Pattern(0, 0)
    }

    /**
     * Kind 17 stores the lower and upper insets of the animation bounds, which toString prints.
     */
    constructor(bounds: WindowInsetsAnimation.Bounds) {
        kind = 17
        first = BoundsConverter.lowerOf(bounds)
        second = BoundsConverter.upperOf(bounds)
    }

    /**
     * Kind 4 keeps the extension object and a flag that starts false; createExtractor sets it once
     * the extension class turns out to be absent.
     */
    constructor(extension: com.google.firebase.c_2) {
        kind = 4
        first = extension
        second = AtomicBoolean(false)
    }

    /**
     * Kind 19 drops both slots. Other kinds drain the queue, polling until poll returns null or
     * the queue reports empty. Values offered by other threads while the loop runs may remain.
     */
    override fun clear() {
        when (kind) {
            19 -> {
                first = null
                second = null
            }
            else -> {
                while (poll() != null && !isEmpty()) {
                }
            }
        }
    }

    /**
     * Kind 0 collects from the MultiHolder in first through a LifecycleCollector built from the
     * given collector and the two-argument predicate in second. Other kinds collect the Flow in
     * first through a WhileCollector driven by the suspend predicate in second. An
     * AbortCollectException owned by that collector ends collection without an error.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind) {
            0 -> {
                (first as MultiHolder).collect(
                    LifecycleCollector(
                        kotlin.jvm.internal.Ref.ObjectRef(),
                        collector,
                        second as (Any?, Any?) -> Boolean
                    )
                )
            }
            else -> {
                val upstream: Flow<Any?> = first as Flow<Any?>
                val whileCollector = WhileCollector(second as suspend (Any?) -> Boolean, collector)
                try {
                    upstream.collect(whileCollector)
                } catch (abort: AbortCollectException) {
                    // Only an abort raised by this collector ends the collection quietly
                    if (abort.owner !== whileCollector) {
                        throw abort
                    }
                    // After a quiet stop, cancellation of the calling coroutine is still reported,
                    // because ensureActive throws CancellationException if the job is no longer
                    // active.
                    coroutineContext.ensureActive()
                }
            }
        }
    }

    /**
     * Kinds 13, 14 and the default pass the handle to the observer in first. Kind 15 does not
     * notify an observer; it stores the handle in the AtomicReference in first through
     * DisposableHelper.replace.
     */
    override fun onSubscribe(handle: Disposable) {
        when (kind) {
            13 -> (first as SingleObserver<Any?>).onSubscribe(handle)
            14 -> (first as SingleObserver<Any?>).onSubscribe(handle)
            15 -> DisposableHelper.replace(first as AtomicReference<Disposable>, handle)
            else -> (first as SingleObserver<Any?>).onSubscribe(handle)
        }
    }

    /**
     * Builds a read-only copy of the HashMap in first on the first call and caches it in second.
     * Later calls return the cached copy, so changes made to first afterwards are not seen. The
     * method is synchronized, so two threads cannot both build the copy.
     */
    @Synchronized
    fun getCachedMap(): Map<*, *> {
        var unmodifiableMap: Map<Any, Any>? = second as Map<Any, Any>?
        if (unmodifiableMap == null) {
            unmodifiableMap = Collections.unmodifiableMap(HashMap(first as HashMap<Any, Any>))
            second = unmodifiableMap
        }
        return second as Map<*, *>
    }

    /**
     * The channel members closedCause, flush, writeBuffer and cancel pass straight through to the
     * ByteWriteChannel in first.
     */
    override val closedCause: Throwable?
        get() = (first as ByteWriteChannel).closedCause

    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // BottomSheetBehavior applies its window insets itself; the listener, its padding snapshot and the behaviour's inset fields are private to the Material library.
        return insets
    }

    /**
     * Mode creation and item clicks go to the ModeCallback in first unchanged.
     */
    override fun onCreateMode(
        mode: ModeHandle,
        menu: Menu
    ): Boolean {
        return (first as ModeCallback).onCreateMode(mode, menu)
    }

    override suspend fun flush() {
        (first as ByteWriteChannel).flush()
    }

    /**
     * Lets the wrapped callback clean up first, then tears down the mode UI held by the
     * CompatDelegate in second. A pending popup show is removed, the mode view fades to alpha 0 in
     * place of any running fade, the app callback hears the mode finished, the mode reference is
     * cleared, and insets are reapplied before the decor refresh.
     */
    override fun onDestroyMode(mode: ModeHandle) {
        (first as ModeCallback).onDestroyMode(mode)
        val delegate: CompatDelegate = second as CompatDelegate
        if (delegate.modePopup != null) {
            // Removing the posted runnable keeps the popup from appearing after the mode has
            // ended.
            delegate.window.decorView.removeCallbacks(delegate.showModePopup)
        }
        if (delegate.modeView != null) {
            val previous: ViewAnimator? = delegate.fadeAnimator
            // Cancelling the previous fade first keeps two animators from driving the alpha of the
            // same view.
            previous?.cancel()
            val animator: ViewAnimator = ViewSupport.animate(delegate.modeView)
            animator.alpha(0.0f)
            delegate.fadeAnimator = animator
            animator.setListener(AnimatorListenerBridge(this, 2))
        }
        (delegate.appCallback as ModeHost).onSupportActionModeFinished(delegate.mode)
        // The mode is cleared only after the app callback is told, so the callback still receives
        // the finished mode.
        delegate.mode = null
        val view: View = delegate.subDecor
        val registry = ViewSupport.registry
        view.requestApplyInsets()
        delegate.refreshDecor()
    }

    @io.ktor.utils.io.InternalAPI
    override val writeBuffer: Sink
        get() = (first as ByteWriteChannel).writeBuffer

    override fun cancel(cause: Throwable?) {
        (first as ByteWriteChannel).cancel(cause)
    }

    /**
     * The queue is empty when the consumer's current node is also the producer's newest node. A
     * node whose link is not yet visible still counts as non-empty, because the producer reference
     * moves before the link is written.
     */
    override fun isEmpty(): Boolean {
        return (second as AtomicReference<*>).get() === (first as AtomicReference<*>).get()
    }

    /**
     * Each call creates a fresh base source from the factory in second and wraps it in a
     * DefaultDataSource bound to the context in first.
     */
    override fun createDataSource(): DataSource {
        return DefaultDataSource(
            first as Context,
            (second as DataSource.Factory).createDataSource()
        )
    }

    override fun onModeItemClicked(
        mode: ModeHandle,
        menuItem: MenuItem
    ): Boolean {
        return (first as ModeCallback).onModeItemClicked(mode, menuItem)
    }

    /**
     * The stored callback runs only after the wrapped channel has been flushed and closed; if that
     * step throws, the callback is skipped.
     */
    override suspend fun flushAndClose() {
        (first as ByteWriteChannel).flushAndClose()
        (second as suspend () -> Unit).invoke()
    }

    /**
     * Insets are requested on the sub-decor before the wrapped callback prepares the menu.
     */
    override fun onPrepareMode(
        mode: ModeHandle,
        menu: Menu
    ): Boolean {
        val view: View = (second as CompatDelegate).subDecor
        val registry = ViewSupport.registry
        view.requestApplyInsets()
        return (first as ModeCallback).onPrepareMode(mode, menu)
    }

    /** Offers both values one after the other. */
    override fun offer(v1: Any, v2: Any): Boolean {
        // The two offers are separate swaps, so a value from another producer can land between v1
        // and v2.
        offer(v1)
        offer(v2)
        return true
    }

    /**
     * Producer side of the queue, callable from any number of threads. The new node atomically
     * replaces the newest-node reference, and the node it replaced is then linked to it. Between
     * those two steps the consumer can see the newest node move before the link appears, and poll
     * waits that gap out.
     */
    override fun offer(value: Any): Boolean {
        if (value == null) {
            throw NullPointerException("Null is not a valid element")
        }
        val node: QueueNode = QueueNode()
        node.value = value
        (first as AtomicReference<QueueNode>).getAndSet(node).lazySet(node)
        return true
    }

    /**
     * Kind 13 first hands the error to the Consumer in second. If that Consumer throws a non-fatal
     * error, the observer in first receives a CompositeException of both errors; otherwise it
     * receives the original error. Kind 15 reports to the observer in second, and kind 14 and all
     * other kinds report to first.
     */
    override fun onError(th: Throwable) {
        when (kind) {
            13 -> {
                var th1: Throwable = th
                try {
                    (second as io.reactivex.functions.Consumer<Throwable>).accept(th)
                } catch (th2: Throwable) {
                    // Fatal errors such as VirtualMachineError are rethrown here instead of being
                    // combined with the original error.
                    Exceptions.throwIfFatal(th2)
                    th1 = CompositeException(th, th2)
                }
                (first as SingleObserver<Any?>).onError(th1)
            }
            14 -> (first as SingleObserver<Any?>).onError(th)
            15 -> (second as SingleObserver<Any?>).onError(th)
            else -> {
                (first as SingleObserver<Any?>).onError(th)
            }
        }
    }

    /**
     * Turns a failed passkey creation into a PasskeyError on the ReplyWrapper in first. When
     * second is true, errors specific to conditional creation are checked first; if none matches,
     * the general mapping below runs. Checks run in order and the first match wins. The platform
     * errorMessage is used as details only for unhandled types.
     */
    override fun onError(e: CreateCredentialException) {
        val error: CreateCredentialException = e
        val wrapper: ReplyWrapper = first as ReplyWrapper
        if (second as Boolean) {
            val message = error.message
            val conditionalError: PasskeyError?
            if (message == null || !message.lowercase(Locale.ROOT).contains("excluded credentials")) {
                val type = error.type
                // Both the class and the type string are checked, so an error of another class
                // that carries this type still matches.
                conditionalError = if (error is CreateCredentialNoCreateOptionException || type.endsWith("TYPE_NO_CREATE_OPTIONS")) {
                    PasskeyError(
                        "not-eligible",
                        error.message,
                        "The credential provider did not create a passkey without asking."
                    )
                } else if (error is CreateCredentialUnsupportedException || type.endsWith("TYPE_CREATE_CREDENTIAL_UNSUPPORTED_EXCEPTION")) {
                    PasskeyError(
                        "conditional-create-unsupported",
                        error.message,
                        "The credential provider does not support conditional passkey creation."
                    )
                } else {
                    null
                }
            } else {
                conditionalError = PasskeyError(
                    "exclude-credentials-match",
                    message,
                    "You can not create a credential on this device because one of the excluded credentials exists on the local device."
                )
            }
            // A null result means the error is not specific to conditional creation, so it falls
            // through to the general mapping.
            if (conditionalError != null) {
                wrapper.fail(conditionalError)
                return
            }
        }
        val result: PasskeyError
        val message2 = error.message
        val details = error.errorMessage
        // This exact message counts as a cancellation whatever the exception class.
        if (Objects.equals(
                message2,
                "Unable to create key during registration"
            )
        ) {
            result = PasskeyError(
                "cancelled",
                error.message,
                ""
            )
        } else if (error is CreateCredentialCancellationException) {
            result = PasskeyError(
                "cancelled",
                error.message,
                ""
            )
        } else if (error is CreatePublicKeyCredentialDomException) {
            // A security error on a DOM exception is reported as domain-not-associated. The
            // message is a setup hint with the platform message, if any, appended, and the
            // platform message is also kept as details.
            if (error.type.endsWith("TYPE_SECURITY_ERROR")) {
                val platformMessage: String? = error.message
                val string = "The relying party id is not associated with this app. " +
                        "Make sure https://<rp-id>/.well-known/assetlinks.json grants " +
                        "delegate_permission/common.get_login_creds to this package name and to the " +
                        "SHA-256 fingerprint of the certificate this build is signed with (debug, upload and Play App " +
                        "Signing certificates differ)." + if (platformMessage != null) " Platform error: " + platformMessage else ""
                result =
                    PasskeyError("domain-not-associated", string, platformMessage)
            } else {
                result = if (Objects.equals(
                        error.message,
                        "User is unable to create passkeys."
                    )
                ) {
                    PasskeyError(
                        "android-missing-google-sign-in",
                        error.message,
                        "Please sign in with a Google account first to create a new passkey."
                    )
                } else if (Objects.equals(
                        error.message,
                        "Unable to get sync account."
                    )
                ) {
                    PasskeyError(
                        "android-sync-account-not-available",
                        error.message,
                        "Sync account could not be accessed. If you are running on an emulator, please restart that device (select 'Could boot now')."
                    )
                } else if (error.message != null && error.message!!.lowercase(
                        Locale.ROOT
                    ).contains("excluded credentials")
                ) {
                    // Reached only for DOM exceptions. Outside conditional mode, an excluded
                    // credentials message on any other class falls to the unhandled case at the
                    // end.
                    PasskeyError(
                        "exclude-credentials-match",
                        error.message,
                        "You can not create a credential on this device because one of the excluded credentials exists on the local device."
                    )
                } else if (Objects.equals(
                        error.message,
                        "[15] Flow has timed out."
                    )
                ) {
                    PasskeyError(
                        "android-timeout",
                        error.message,
                        "Passkey operation timed out, please try again"
                    )
                } else {
                    val type: String = error.type
                    PasskeyError(
                        "android-unhandled: $type",
                        error.message,
                        details
                    )
                }
            }
        } else if (error is CreateCredentialNoCreateOptionException) {
            // Outside conditional mode, a missing create option becomes a request to enable a
            // passwords or passkeys provider.
            result = PasskeyError(
                "android-no-create-option",
                error.message,
                "Please make sure you enable a passwords or passkeys provider in your device settings."
            )
        } else {
            val type: String = error.type
            result = PasskeyError(
                "android-unhandled$type",
                error.message,
                details
            )
        }
        wrapper.fail(result)
    }

    /**
     * Reads the registration JSON from the response bundle, parses it with parseAttestation and
     * replies with the wrapper's results list, with the registration inserted at index 0. A
     * JSONException from parsing goes to wrapper.fail instead.
     */
    override fun onResult(result: CreateCredentialResponse) {
        val response: CreateCredentialResponse = result
        val wrapper: ReplyWrapper = first as ReplyWrapper
        val string: String? =
            response.data.getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON")
        try {
            val registration: RegistrationResponse = parseAttestation(string)
            val results = wrapper.results
            // Inserting at index 0 shifts any results already in the list one place back.
            results.add(0, registration)
            wrapper.channelReply.reply(results)
        } catch (e: JSONException) {
            wrapper.fail(e)
        }
    }

    /**
     * Kind 13 forwards the value unchanged. Kind 14 runs the Consumer in second first and sends
     * the value only if the Consumer returns normally. Kind 15 reports to the observer in second.
     * Other kinds map the value with the Function in second and pass the result to first.
     */
    override fun onSuccess(obj: Any) {
        when (kind) {
            13 -> (first as SingleObserver<Any?>).onSuccess(obj)
            14 -> {
                val observer: SingleObserver<Any?> = first as SingleObserver<Any?>
                try {
                    (second as io.reactivex.functions.Consumer<Any?>).accept(obj)
                } catch (th: Throwable) {
                    Exceptions.throwIfFatal(th)
                    // On a non-fatal failure from the Consumer, the observer gets onError and
                    // never gets onSuccess.
                    observer.onError(th)
                    return
                }
                observer.onSuccess(obj)
            }
            15 -> (second as SingleObserver<Any?>).onSuccess(obj)
            else -> {
                val mapped: Any = try {
                    val apply: Any? = (second as io.reactivex.functions.Function<Any?, Any?>).apply(obj)
                    // A null mapping result is turned into NullPointerException and reported
                    // through onError, which for these kinds goes to the observer in first.
                    apply ?: throw NullPointerException("The mapper function returned a null value.")
                } catch (th2: Throwable) {
                    Exceptions.throwIfFatal(th2)
                    onError(th2)
                    return
                }
                (first as SingleObserver<Any?>).onSuccess(mapped)
            }
        }
    }

    override val isClosedForWrite: Boolean
        get() = false

    /**
     * Consumer side of the queue, for one thread only. It advances the consumer reference to the
     * next node, takes that node's value and clears it. That node becomes the new empty head and
     * no longer holds the value.
     */
    override fun poll(): Any? {
        val consumerRef: AtomicReference<QueueNode> = second as AtomicReference<QueueNode>
        val current: QueueNode = consumerRef.get()
        val next: QueueNode? = current.get()
        if (next != null) {
            val value: Any? = next.value
            next.value = null
            consumerRef.lazySet(next)
            return value
        }
        if (current !== (first as AtomicReference<QueueNode>).get()) {
            // The producer has linked a node that is not visible yet; wait for it
            var pending: QueueNode?
            do {
                pending = current.get()
            } while (pending == null)
            // The wait ends once the offer's lazySet becomes visible; the node is then consumed
            // the same way as in the fast path above.
            val value: Any? = pending!!.value
            pending.value = null
            consumerRef.lazySet(pending)
            return value
        }
        return null
    }

    /**
     * Kind 17 alone prints its two insets as Bounds with lower and upper; every other kind uses
     * the default object text.
     */
    override fun toString(): String {
        val kind: Int = kind
        return if (kind != 17) {
            super.toString()
        } else {
            "Bounds{lower=" + (first as Insets) + " upper=" + (second as Insets) + "}"
        }
    }

    /**
     * Asks the extension in first for a constructor while holding the lock on the flag in second,
     * so two threads never query it at once. A ClassNotFoundException sets the flag, after which
     * every call returns null without asking again; any other exception is rethrown as
     * RuntimeException. The constructor is not cached, so while the flag is false each call
     * queries the extension anew.
     */
    fun createExtractor(vararg args: Any?): Extractor? {
        val extensionConstructor = synchronized(second as AtomicBoolean) {
            if (!(second as AtomicBoolean).get()) {
                try {
                    (first as com.google.firebase.c_2).f()
                } catch (e: ClassNotFoundException) {
                    (second as AtomicBoolean).set(true)
                    null
                } catch (exc: Exception) {
                    throw RuntimeException(
                        "Error instantiating extension",
                        exc
                    )
                }
            } else {
                null
            }
        }
        if (extensionConstructor == null) {
            return null
        }
        try {
            // The varargs become the constructor arguments. Any failure, including a wrong
            // argument count, is rethrown as IllegalStateException.
            return extensionConstructor.newInstance(*args) as Extractor
        } catch (e: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e)
        }
    }

    /**
     * Reads the DurationConstraint in second, throwing UninitializedPropertyAccessException when
     * it is null. Returns min and max as whole-number strings, in that order; for example, min 0
     * and max 3000 give 0 and 3000.
     */
    fun durationBoundsAsStrings(): Array<String> {
        val lower = (second as DurationConstraint?
            ?: throw UninitializedPropertyAccessException("lateinit property durationConstraint has not been initialized")).min
        val constraint = second as DurationConstraint?
            ?: throw UninitializedPropertyAccessException("lateinit property durationConstraint has not been initialized")
        return arrayOf(lower, constraint.max).let { array ->
            val arrayList = ArrayList<String>(2)
            array.forEach {
                arrayList.add(it.toLong().toString())
            }
            arrayList.toTypedArray()
        }
    }

    /**
     * Returns first as a SizeConstraint, throwing UninitializedPropertyAccessException when first
     * is null.
     */
    fun getSizeConstraint(): SizeConstraint =
        first as SizeConstraint?
            ?: throw UninitializedPropertyAccessException("lateinit property sizeConstraint has not been initialized")

    fun isFlagSet(flag: Int): Boolean {
        return (first as FlagSet).contains(flag)
    }

    /**
     * Gives four strings in the order minWidth, minHeight, maxWidth, maxHeight, each converted to
     * an Int. A null first throws at the first lookup.
     */
    fun sizeAsStrings(): Array<String> =
        listOf(
            getSizeConstraint().minWidth,
            getSizeConstraint().minHeight,
            getSizeConstraint().maxWidth,
            getSizeConstraint().maxHeight
        )
            .map { it.toInt().toString() }
            .toTypedArray()

    /**
     * Asks Credential Manager to create a restore credential from the request JSON. The activity
     * context is preferred; if getting it throws IllegalStateException, the application context is
     * used, and a missing one throws. The result goes to a ValueHolder holding this object, the
     * callback, the backup flag and the JSON.
     */
    fun startRestoreCredentialCreation(
        requestJson: String,
        backupEligible: Boolean,
        callback: RestoreCallback
    ) {
        val scope: PluginHost = first as PluginHost
        val context: Context = try {
            scope.activityContext()
        } catch (e: IllegalStateException) {
            scope.appContext
                ?: throw IllegalStateException("Application context not found")
        }
        val manager: CredentialClient = CredentialManagers.create(context)
        val bundle = Bundle()
        bundle.putString(
            "androidx.credentials.BUNDLE_KEY_CREATE_RESTORE_CREDENTIAL_REQUEST",
            requestJson
        )
        bundle.putBoolean(
            "androidx.credentials.BUNDLE_KEY_SHOULD_BACKUP_TO_CLOUD",
            backupEligible
        )
        // user.id is read only to fill the display info. Malformed JSON, or a missing user or id,
        // becomes IllegalArgumentException before any request is sent.
        val origin: RequestDisplayInfo = try {
            RequestDisplayInfo(
                JSONObject(requestJson)
                    .getJSONObject("user")
                    .getString("id"), null
            )
        } catch (e: Exception) {
            throw IllegalArgumentException("user.id must be defined in requestJson")
        }
        // The second bundle passed with the request stays empty.
        val bundle2 = Bundle()
        manager.createCredentialAsync(
            context, CreateRequest(
                "androidx.credentials.TYPE_RESTORE_CREDENTIAL",
                bundle, bundle2, origin
            ), null, TaskExecutor(3), ValueHolder(this, callback, backupEligible, requestJson)
        )
    }

    /**
     * Checks end early in this order: API level and sample rate, encoding, channel mask, a valid AudioFormat,
     * then the platform query.
     */
    fun queryOffloadMode(attributes: AudioAttrs, format: TrackFormat): OffloadSupport {
        val sdkInt: Int = Build.VERSION.SDK_INT
        val sampleRate: Int = format.sampleRate
        // Below API 29, or with a sample rate of -1, the request is rejected before the audio service is queried.
        if (sdkInt < 29 || sampleRate == -1) {
            return OffloadSupport.UNSUPPORTED
        }
        val context: Context? = first as Context?
        val cached: Boolean? = second as Boolean?
        val variableRateSupported: Boolean
        // The variable-rate answer is looked up once and cached in second, so later calls skip the
        // audio service. A call that returned at the first check does not fill the cache.
        if (cached != null) {
            variableRateSupported = cached
        } else {
            if (context != null) {
                val parameters: String? =
                    AudioManagers.get(context).getParameters("offloadVariableRateSupported")
                // Only the exact reply offloadVariableRateSupported=1 counts as supported; a null
                // reply or any other text caches false. A null context also caches false.
                second = parameters != null && parameters == "offloadVariableRateSupported=1"
            } else {
                second = false
            }
            variableRateSupported = second as Boolean
        }
        val mimeType: String = format.sampleMimeType
        val encoding: Int = MimeLookup.encodingFor(mimeType, format.codecs)
        // Rejects an encoding of 0, and any encoding whose minimum API level from AudioUtil is
        // above the device's.
        if (encoding == 0 || sdkInt < AudioUtil.minApiForEncoding(encoding)) {
            return OffloadSupport.UNSUPPORTED
        }
        val channelMask: Int = AudioUtil.channelMaskFor(format.channelCount)
        if (channelMask == 0) {
            return OffloadSupport.UNSUPPORTED
        }
        // The builder rejects invalid combinations with IllegalArgumentException, which is
        // reported as unsupported instead of being thrown.
        val audioFormat: AudioFormat = try {
            AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(channelMask)
                .setEncoding(encoding)
                .build()
        } catch (e: IllegalArgumentException) {
            return OffloadSupport.UNSUPPORTED
        }
        // From API 31 the answer comes from the helper. On API 29 and 30 the platform gives only
        // yes or no, so speed change support comes from the cached value. For example, a supported
        // format with offloadVariableRateSupported=1 gives formatSupported true and
        // speedChangeSupported true.
        if (sdkInt >= 31) {
            return OffloadApi31.offloadSupport(audioFormat, attributes.platformAttributes(), variableRateSupported)
        }
        if (!AudioManager.isOffloadedPlaybackSupported(audioFormat, attributes.platformAttributes())) {
            return OffloadSupport.UNSUPPORTED
        }
        val builder = OffloadSupportBuilder()
        builder.formatSupported = true
        builder.speedChangeSupported = variableRateSupported
        return builder.build()
    }

    /**
     * Sends a credential state signal to the provider found for the request, and requires the
     * application context, throwing without one. With no provider, the SignalResultBridge gets
     * NoProviderError directly; otherwise the provider reports through that bridge on the
     * executor.
     */
    fun signalCredentialState(
        request: SignalCredentialStateRequest,
        callback: SignalCallback
    ) {
        val context: Context =
            (first as PluginHost).appContext
                ?: throw IllegalStateException("Application context not found")
        val manager: CredentialClient = CredentialManagers.create(context)
        val executor = TaskExecutor(3)
        val bridge = SignalResultBridge(callback, 15)
        val providerContext: Context = manager.context
        val provider: ProviderHandle? =
            ProviderFactory.providerFor(ProviderFactory(providerContext, 0), request)
        if (provider == null) {
            bridge.onError(
                NoProviderError(
                    "No Credential Manager provider found"
                )
            )
        } else {
            provider.onSignalCredentialState(request, executor, bridge)
        }
    }

    companion object {
        /**
         * JSON string escapes for characters below 0x80: control characters as backslash-u with
         * four hex digits (short forms for tab, backspace, newline, carriage return and form
         * feed), plus the quote and the backslash. Other characters need no escape.
         */
        private val REPLACEMENT_CHARS: Array<String?> = arrayOfNulls<String>(128).also { table ->
            for (i in 0..0x1f) {
                table[i] = String.format("\\u%04x", i)
            }
            table['"'.code] = "\\\""
            table['\\'.code] = "\\\\"
            table['\t'.code] = "\\t"
            table['\b'.code] = "\\b"
            table['\n'.code] = "\\n"
            table['\r'.code] = "\\r"
            table['\u000c'.code] = "\\f"
        }

        /**
         * Turns each string into its escaped JSON form, keeping the closing quote but not the
         * opening one, and builds okio Options from those byte strings. For example, a"b becomes
         * a\"b followed by a quote. Kind 25 keeps a copy of the array in first, so later changes
         * to the caller's array do not reach it, and keeps the Options in second.
         */
        @JvmStatic
        fun optionsOf(vararg array: String): MultiHolder {
            return try {
                val arrayOfNulls = arrayOfNulls<ByteString>(array.size)
                val writableString = Buffer()
                var i = 0
                while (i < array.size) {
                    val map: String = array[i]
                    val replacements = REPLACEMENT_CHARS
                    writableString.writeByte(34)
                    val length: Int = map.length
                    // Start of the part of the string not yet copied
                    var copied = 0
                    var index = 0
                    while (index < length) {
                        val charAt: Char = map[index]
                        val replacement: String
                        // Below 0x80 the table decides; a null entry leaves the character in the
                        // plain run that is copied as is.
                        if (charAt < '\u0080') {
                            val escaped: String? = replacements[charAt.code]
                            if (escaped == null) {
                                index++
                                continue
                            }
                            replacement = escaped
                        } else if (charAt == '\u2028') {
                            // U+2028 and U+2029 are escaped as well; every other character from
                            // 0x80 up is copied unchanged.
                            replacement = "\\u2028"
                        } else if (charAt == '\u2029') {
                            replacement = "\\u2029"
                        } else {
                            index++
                            continue
                        }
                        // The plain run before the escaped character is written first, then the
                        // escape, and copied moves past that character. For example, a, tab, b
                        // writes a, then \t, and b is written after the loop.
                        if (copied < index) {
                            writableString.writeUtf8(map, copied, index)
                        }
                        writableString.writeUtf8(replacement)
                        copied = index + 1
                        index++
                    }
                    if (copied < length) {
                        writableString.writeUtf8(map, copied, length)
                    }
                    writableString.writeByte(34)
                    // Drops the opening quote written at the start, so the byte string holds the
                    // escaped text followed by the closing quote.
                    writableString.readByte()
                    arrayOfNulls[i] = writableString.readByteString(writableString.size)
                    i++
                }
                MultiHolder(
                    25,
                    array.clone(),
                    Options.of(*arrayOfNulls.requireNoNulls())
                )
            } catch (e2: IOException) {
                // Any IOException from the in-memory buffer is rethrown as AssertionError.
                throw AssertionError(e2)
            }
        }

        /**
         * Replaces the KeyedConfig in the holder's second only if, for each list of keys stored as
         * a value in first, the new config and the current one keep the same entries for those
         * keys. A non-null key in first throws ClassCastException, and a disagreement throws
         * NullPointerException; in both cases second is left unchanged. Iteration runs over a copy
         * of the map.
         */
        @JvmStatic
        fun applyConfig(holder: MultiHolder, config: KeyedConfig) {
            for (entry in HashMap(holder.first as HashMap<*, *>).entries) {
                if (entry.key != null) {
                    throw ClassCastException()
                }
                val value = entry.value as List<*>
                if (filterByKeys(config, value) != filterByKeys(holder.second as KeyedConfig, value)) {
                    throw NullPointerException()
                }
            }
            holder.second = config
        }

        /**
         * Adds prf.eval.first with the given name to the JSON's extensions, keeping any other
         * extensions already present and replacing an earlier prf entry. A null or empty name
         * leaves the JSON unchanged.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun addPrfExtension(selectedAccountName: String?, json: JSONObject) {
            if (selectedAccountName != null && selectedAccountName.isNotEmpty()) {
                var extensions: JSONObject? = json.optJSONObject("extensions")
                if (extensions == null) {
                    extensions = JSONObject()
                }

                // Append the PRF extension.
                val extensionJSONObject = JSONObject()
                val arrayJSONObject = JSONObject()
                arrayJSONObject.put("first", selectedAccountName)
                extensionJSONObject.put("eval", arrayJSONObject)
                extensions.put("prf", extensionJSONObject)
                json.put("extensions", extensions)
            }
        }

        /**
         * Builds the creation options JSON from rp and user objects holding only their non-null
         * fields, the optional scalar fields, pubKeyCredParams, an optional authenticatorSelection
         * and excludeCredentials. Credential parameters and excluded credentials each pass through
         * two JsonMapper steps. A null parameter list gives an empty pubKeyCredParams array, and
         * an empty exclude list gives an empty excludeCredentials array.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun buildCreateOptions(
            challenge: String?,
            relyingParty: RelyingParty,
            user: UserEntity,
            selection: AuthenticatorSelection?,
            credentialParams: List<*>?,
            timeout: Long?,
            firstSelectedAccountName: String?,
            excludeList: List<*>
        ): JSONObject {
            val userName: String? = user.name
            val displayName: String? = user.displayName
            val userId: String? = user.id
            val icon: String? = user.icon
            val rpId: String? = relyingParty.id
            val rpName: String? = relyingParty.name
            var selectionHolder: ValueHolder? = null
            if (selection != null) {
                val attachment: String? = selection.authenticatorAttachment
                val requireResidentKey: Boolean = selection.requireResidentKey
                val residentKey: String? = selection.residentKey
                val userVerification: String? = selection.userVerification
                // The selection fields are packed into a ValueHolder and read back below as
                // primary, secondary, tertiary and flag.
                selectionHolder =
                    ValueHolder(attachment, residentKey, userVerification, requireResidentKey)
            }
            var params: Collection<Any?> = java.util.ArrayList<Any?>()
            if (credentialParams != null) {
                params = credentialParams.stream()
                    .map(JsonMapper(0))
                    .collect(Collectors.toList())
            }
            val excluded: Collection<Any?> = excludeList.stream()
                .map(JsonMapper(1))
                .collect(Collectors.toList())
            val options = JSONObject()
            val rpMap = HashMap<String, String>()
            if (rpName != null) {
                rpMap["name"] = rpName
            }
            if (rpId != null) {
                rpMap["id"] = rpId
            }
            options.put("rp", JSONObject(rpMap as Map<*, *>))
            val userMap = HashMap<String, String>()
            if (userName != null) {
                userMap["name"] = userName
            }
            if (icon != null) {
                userMap["icon"] = icon
            }
            if (displayName != null) {
                userMap["displayName"] = displayName
            }
            if (userId != null) {
                userMap["id"] = userId
            }
            options.put("user", JSONObject(userMap as Map<*, *>))
            if (challenge != null) {
                options.put("challenge", challenge)
            }
            if (firstSelectedAccountName != null) {
                options.put("attestation", firstSelectedAccountName)
            }
            if (timeout != null) {
                options.put("timeout", timeout)
            }
            val paramArray = params.stream()
                .map(JsonMapper(4))
                .toArray()
            options.put("pubKeyCredParams", JSONArray(paramArray))
            if (selectionHolder != null) {
                val selectionJson = JSONObject()
                val attachment: String? = selectionHolder.primary as String?
                if (attachment != null) {
                    selectionJson.put("authenticatorAttachment", attachment)
                }
                // requireResidentKey is always written, even when false, while the string fields
                // are left out when they are null.
                selectionJson.put("requireResidentKey", selectionHolder.flag)
                val residentKey: String? = selectionHolder.secondary as String?
                if (residentKey != null) {
                    selectionJson.put("residentKey", residentKey)
                }
                val userVerification: String? = selectionHolder.tertiary as String?
                if (userVerification != null) {
                    selectionJson.put("userVerification", userVerification)
                }
                options.put("authenticatorSelection", selectionJson)
            }
            options.put("excludeCredentials", JSONArray(excluded.stream()
                .map(JsonMapper(5))
                .toArray()))
            return options
        }

        /**
         * Builds the request options JSON from the non-null scalar fields plus an allowCredentials
         * array. That array is made by mapping each eligible entry through JsonMapper 2 and then
         * 3; a null list gives an empty array.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun buildGetOptions(
            rpId: String?,
            firstSelectedAccountName: String?,
            timeout: Long?,
            userVerification: String?,
            eligibleAccountNameList: List<*>?
        ): JSONObject {
            val collect = (eligibleAccountNameList ?: listOf<Any>()).stream()
                .map(JsonMapper(2))
                .collect(Collectors.toList())
            val hashMap = HashMap<String, Any?>()
            if (firstSelectedAccountName != null) {
                hashMap["challenge"] = firstSelectedAccountName
            }
            if (timeout != null) {
                hashMap["timeout"] = timeout
            }
            if (rpId != null) {
                hashMap["rpId"] = rpId
            }
            if (userVerification != null) {
                hashMap["userVerification"] = userVerification
            }
            val options = JSONObject(hashMap as Map<*, *>)
            options.put("allowCredentials", JSONArray(collect.stream()
                .map(JsonMapper(3))
                .toArray()))
            return options
        }

        /**
         * Returns a new KeyedConfig holding only the entries whose keys appear in the list. The
         * original is not changed, and listed keys it lacks are ignored; for example, {a=1, b=2}
         * with keys [a, c] gives {a=1}.
         */
        @JvmStatic
        fun filterByKeys(originalConfig: KeyedConfig, keysToKeep: List<*>): KeyedConfig {
            val hashMap = HashMap(originalConfig.values)
            val hashSet = HashSet(keysToKeep)
            // Entries are removed from the copy while the keys of the original are iterated, so
            // the loop never modifies the map it walks.
            for (key in originalConfig.values.keys) {
                if (!hashSet.contains(key)) {
                    hashMap.remove(key)
                }
            }
            return KeyedConfig(hashMap)
        }

        /**
         * Maps a failed credential lookup to a PasskeyError, returning the first match. The order
         * is the exact not-authenticated message (with the type string as details), cancellation,
         * no credential, then DOM errors by security type and by exact message. For example, a DOM
         * error with message [15] Flow has timed out. gives android-timeout. Anything else becomes
         * android-unhandled: plus the type, with errorMessage as details.
         */
        @JvmStatic
        fun mapGetError(error: GetCredentialException): PasskeyError {
            val message: String? = error.message
            val details: CharSequence? = error.errorMessage
            if (Objects.equals(message, "None of the allowed credentials can be authenticated")) {
                return PasskeyError(
                    "android-credential-not-authenticated",
                    error.message,
                    error.type
                )
            }
            if (error is GetCredentialCancellationException) {
                return PasskeyError("cancelled", error.message, "")
            }
            if (error is NoCredentialException) {
                return PasskeyError("android-no-credential", error.message, "")
            }
            if (error is GetPublicKeyCredentialDomException) {
                if (error.type.endsWith("TYPE_SECURITY_ERROR")) {
                    val platformMessage: String? = error.message
                    val string = "The relying party id is not associated with this app. " +
                            "Make sure https://<rp-id>/.well-known/assetlinks.json grants " +
                            "delegate_permission/common.get_login_creds to this package name and to the " +
                            "SHA-256 fingerprint of the certificate this build is signed with (debug, upload and Play App " +
                            "Signing certificates differ)." + if (platformMessage != null) " Platform error: $platformMessage" else ""
                    return PasskeyError(
                        "domain-not-associated",
                        string,
                        platformMessage
                    )
                }
                if (Objects.equals(
                        error.message,
                        "Failed to decrypt credential."
                    )
                ) {
                    return PasskeyError(
                        "android-sync-account-not-available",
                        error.message,
                        "Sync account could not be accessed. If you are running on an emulator, please restart that device (select 'Could boot now')."
                    )
                }
                if (Objects.equals(
                        error.message,
                        "[15] Flow has timed out."
                    )
                ) {
                    return PasskeyError(
                        "android-timeout",
                        error.message,
                        "Passkey operation timed out, please try again"
                    )
                }
                return PasskeyError(
                    "android-unhandled: " + error.type,
                    error.message,
                    details
                )
            }
            return PasskeyError(
                "android-unhandled: " + error.type,
                error.message,
                details
            )
        }

        /**
         * Parses the registration JSON into a RegistrationResponse. id and rawId come from the top
         * level, and clientDataJSON and attestationObject from its response object; getString
         * throws JSONException when any of them is missing. Transports are copied in order, and a
         * missing transports array gives a list holding one empty string.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseAttestation(json: String?): RegistrationResponse {
            val response = JSONObject(json)
            val response2 = response.getJSONObject("response")

            // Add transports.
            val transports = ArrayList<String>()
            val jsonArray = response2.optJSONArray("transports")
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    transports.add(jsonArray.getString(i))
                }
            } else {
                transports.add("")
            }

            // Parse the potential PRF extension.
            val clientExtensionResult = parsePrfResults(response)

            val id = response.getString("id")
            val rawId = response.getString("rawId")
            val clientDataJSON = response2.getString("clientDataJSON")
            val attestationObject = response2.getString("attestationObject")
            return RegistrationResponse().apply {
                if (id == null) {
                    throw IllegalStateException("Nonnull field \"id\" is null.")
                }
                this.id = id
                if (rawId == null) {
                    throw IllegalStateException("Nonnull field \"rawId\" is null.")
                }
                this.rawId = rawId
                if (clientDataJSON == null) {
                    throw IllegalStateException("Nonnull field \"clientDataJSON\" is null.")
                }
                this.clientDataJSON = clientDataJSON
                if (attestationObject == null) {
                    throw IllegalStateException("Nonnull field \"attestationObject\" is null.")
                }
                this.attestationObject = attestationObject
                this.transports = transports
                this.clientExtensionResults = clientExtensionResult
            }
        }

        /**
         * Returns the PRF values from the `clientExtensionResults` JSON object, if present.
         */
        @JvmStatic
        fun parsePrfResults(obj: JSONObject): HashMap<String, Any?>? {
            // Parse the potential PRF extension.
            var hashMap: HashMap<String, Any?>? = null
            // The result is wrapped as {prf={...}}. It is null when there is no prf object or when
            // prf has neither enabled nor results.first; for example, prf {enabled: true} gives
            // {prf={enabled=true}}.
            val extensionResults = obj.optJSONObject("clientExtensionResults")
            if (extensionResults != null) {
                val prf = extensionResults.optJSONObject("prf")
                if (prf != null) {
                    hashMap = HashMap()
                    if (prf.has("enabled")) {
                        hashMap["enabled"] = prf.optBoolean("enabled")
                    }
                    val results = prf.optJSONObject("results")
                    if (results != null && results.has("first")) {
                        val resultsMap = HashMap<String, Any?>()
                        // Only results.first is kept, read as a string; any other result field is
                        // dropped.
                        resultsMap["first"] = results.optString("first")
                        hashMap["results"] = resultsMap
                    }
                    if (hashMap.isEmpty()) {
                        hashMap = null
                    } else {
                        val wrapped = HashMap<String, Any?>()
                        wrapped["prf"] = hashMap
                        hashMap = wrapped
                    }
                }
            }
            return hashMap
        }

        /**
         * Parses the authentication JSON the same way as parseAttestation, with authenticatorData
         * and signature required from the response object. userHandle is read with optString, so a
         * missing one becomes an empty string instead of an error.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseAuthentication(json: String?): AuthenticationResponse {
            val response = JSONObject(json)
            val response2 = response.getJSONObject("response")

            // Parse the potential PRF extension.
            val clientExtensionResult = parsePrfResults(response)

            val id = response.getString("id")
            val rawId = response.getString("rawId")
            val clientDataJSON = response2.getString("clientDataJSON")
            val userHandle = response2.optString("userHandle")
            val signature = response2.getString("signature")
            val authenticatorData = response2.getString("authenticatorData")
            return AuthenticationResponse().apply {
                if (id == null) {
                    throw IllegalStateException("Nonnull field \"id\" is null.")
                }
                this.id = id
                if (rawId == null) {
                    throw IllegalStateException("Nonnull field \"rawId\" is null.")
                }
                this.rawId = rawId
                if (clientDataJSON == null) {
                    throw IllegalStateException("Nonnull field \"clientDataJSON\" is null.")
                }
                this.clientDataJSON = clientDataJSON
                if (authenticatorData == null) {
                    throw IllegalStateException("Nonnull field \"authenticatorData\" is null.")
                }
                this.authenticatorData = authenticatorData
                if (signature == null) {
                    throw IllegalStateException("Nonnull field \"signature\" is null.")
                }
                this.signature = signature
                if (userHandle == null) {
                    throw IllegalStateException("Nonnull field \"userHandle\" is null.")
                }
                this.userHandle = userHandle
                this.clientExtensionResults = clientExtensionResult
            }
        }
    }
}
