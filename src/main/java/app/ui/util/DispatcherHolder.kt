/*
 * Packs many unrelated callback interfaces into one class, with the integer type choosing the
 * behaviour and the untyped target holding the object that a given role works on. Each constructor
 * fills target for one role: preferences or a credential store, a state holder, a sparse array, a
 * byte window for tag scanning, a text view wrapper, or an object passed in directly. Every
 * interface method casts target to the class it needs, so only the methods that match the
 * constructor used will work. No method checks type before casting, except accept and test, which
 * branch on it.
 */
package app.ui.util

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.SignalCredentialStateResponse
import androidx.credentials.exceptions.publickeycredential.SignalCredentialStateException
import androidx.media3.common.Metadata
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.MpegAudioUtil
import androidx.media3.extractor.metadata.id3.Id3Decoder
import app.audio2.AudioPlayer
import app.audio2.PcmWriteResult
import app.call.webrtc.LayerKind
import app.call.webrtc.QoeSettings
import app.call.webrtc.StateClosed
import app.call.webrtc.StateInitial
import app.call.webrtc.StateOpen
import app.chunk.LoadingSource
import app.content.ResourceColors
import app.decor.DecorDelegate
import app.di.InstanceFactory
import app.encoding.Codec
import app.error.TypedException
import app.events.MediaHolder
import app.fido.FidoApiClient
import app.fido.options.RequestOptions
import app.filter.ItemPredicate
import app.flow.StateDefaults
import app.graphics.EdgeInsets
import app.inject.ValueSource
import app.insets.InsetsBuilder
import app.insets.InsetsBuilder30
import app.insets.InsetsBuilder31
import app.insets.InsetsBuilder34
import app.insets.InsetsBuilder35
import app.insets.InsetsBuilder36
import app.insets.InsetsListener
import app.insets.RootInsets
import app.insets.WindowInsetsWrapper
import app.loading.ErrorThrower
import app.maps.InfoWindowClickListener
import app.maps.cluster.ClusterEntry
import app.maps.model.MapMarker
import app.maps.render.ClusterHolder
import app.permission.PermissionCallbacks
import app.rpc.RequestHeaders
import app.state.StateHolder
import app.timing.MonotonicClock
import app.trace.Tracing
import app.transport.ClientStream
import app.transport.StreamState
import app.ui.text.TextViewHolder
import app.ui.view.SevenFieldRecord
import app.ui.view.UuidHolder
import app.widget.UpdateCallback
import app.widget.ViewInsetUtils
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.identitycredentials.ClearCredentialStateRequest
import com.google.android.gms.internal.identity_credentials.zzc
import com.google.android.gms.internal.identity_credentials.zzh
import com.google.android.gms.tasks.TaskCompletionSource
import com.umiteam.app.R
import identityclient.IdentityClient
import identityclient.IdentityService
import identityclient.IdentityServiceProxy
import identityclient.ResultCallbackStub
import org.json.JSONException
import org.webrtc.SellyAudioMixer
import passkeyapi.PasskeyError
import passkeyapi.SignalCallback
import java.io.EOFException
import java.io.IOException
import java.util.UUID

class DispatcherHolder : ItemPredicate<Any?>, InstanceFactory<Any?>, InfoWindowClickListener, MonotonicClock,
    CredentialManagerCallback<SignalCredentialStateResponse, SignalCredentialStateException>, RemoteCall<Any?, Any?>,
    InsetsListener, UpdateCallback, ErrorThrower, AudioPlayer, PermissionCallbacks {

    /**
     * Role code fixed at construction; accept and test branch on it, and the constructors use it
     * to pick what target holds.
     */
    @JvmField
    val type: Int

    /**
     * Role-specific object that every method casts to its own expected class; a mismatched cast
     * throws ClassCastException.
     */
    @JvmField
    var target: Any? = null

    constructor(type: Int, unused: Boolean) {
        this.type = type
    }

    /**
     * Fixed to type 16, which makes accept do nothing; the client argument is not stored.
     */
    constructor(client: FidoApiClient, options: RequestOptions) {
        this.type = 16
        this.target = options
    }

    constructor(target: Any?, type: Int) {
        this.type = type
        this.target = target
    }

    /**
     * Type 25 keeps private shared preferences (mode 0) from the application context; any other
     * type loads the credential store, which clear later expects in target.
     */
    constructor(context: Context, type: Int) {
        this.type = type
        when (type) {
            25 -> {
                val prefs = context.applicationContext.getSharedPreferences("uu_sdk_config", 0)
                this.target = prefs
            }
            else -> {
                val store = CredentialStore.getInstance(context)
                this.target = store
                // Refreshed before reading, so the default account lookup sees the store's current
                // contents.
                store.refresh()
                val accountName = store.readValue("defaultGoogleSignInAccount")
                // Options are only looked up when a default account name is stored, under a key
                // built from that account name.
                if (!TextUtils.isEmpty(accountName)) {
                    val json = store.readValue(CredentialStore.keyFor("googleSignInOptions", accountName))
                    if (json != null) {
                        try {
                            // The parsed options are not kept, and a JSONException is swallowed,
                            // so bad stored JSON never makes construction fail.
                            GoogleSignInOptions.zaa(json)
                        } catch (ignored: JSONException) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Type 14 starts a state holder at LayerKind.EMPTY for currentState and applyAudioMaskState;
     * any other code except 26 gets a 10-byte buffer, one ID3 header, which getDecodeDurationMs
     * grows to 20.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            14 -> this.target = StateHolder(LayerKind.EMPTY)
            26 -> this.target = SparseArray<Any>()
            else -> this.target = ParsableByteArray(10)
        }
    }

    constructor(view: TextView) {
        this.type = 29
        this.target = TextViewHolder(view)
    }

    /**
     * The loader's own failure is rethrown first; only if that passes is the source's stored fatal
     * error thrown.
     */
    override fun throwIfFailed() {
        val source = this.target as LoadingSource
        source.loader.throwIfFailed()
        val error = source.fatalError
        if (error != null) {
            throw error
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun accept(client: Any, result: Any) {
        when (this.type) {
            // play-services-fido sends the sign request through its own client; that binder service is private to the library.
            16 -> Unit
            else -> {
                // The request is written to a parcel in this order: callback stub, then the clear
                // request, then metadata from the client's context. It is sent as transaction 9,
                // and the result arrives later through the task completion source.
                val source = result as TaskCompletionSource<Any>
                val request = this.target as ClearCredentialStateRequest
                val identityClient = client as IdentityClient
                val callback = ResultCallbackStub(0, source)
                val service = identityClient.service as IdentityService
                val metadata = zzh.zza(identityClient.context)
                val proxy = service as IdentityServiceProxy
                val parcel = proxy.obtainAndWriteInterfaceToken()
                zzc.zzc(parcel, callback)
                zzc.zzb(parcel, request)
                zzc.zzb(parcel, metadata)
                proxy.transactAndReadExceptionReturnVoid(9, parcel)
            }
        }
    }

    /**
     * Reads the value that applyAudioMaskState last installed; it starts as LayerKind.EMPTY when
     * built with type 14.
     */
    fun currentState(): QoeSettings {
        return (this.target as StateHolder).current() as QoeSettings
    }

    /**
     * Moves the top, left and right insets onto the inset view as margins and keeps a status guard
     * view, sized to the top margin, inside the decor group. When not in overlay mode and a guard
     * exists, the top inset is consumed, so for insets (0, 63, 0, 0) the view receives (0, 0, 0,
     * 0).
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsWrapper): WindowInsetsWrapper {
        var result = insets
        val originalTop = insets.top()
        val delegate = this.target as DecorDelegate
        val context = delegate.context
        var adjustedTop = insets.top()
        val insetView = delegate.insetView
        val showStatusGuard: Boolean
        // Without margin layout params there is nothing to move, so the guard is hidden and the
        // insets pass through unchanged.
        if (insetView != null && insetView.layoutParams is ViewGroup.MarginLayoutParams) {
            val layoutParams = delegate.insetView.layoutParams as ViewGroup.MarginLayoutParams
            var marginsChanged = true
            if (delegate.insetView.isShown) {
                if (delegate.insetRect == null) {
                    delegate.insetRect = Rect()
                    delegate.insetOutRect = Rect()
                }
                val insetRect = delegate.insetRect
                val outRect = delegate.insetOutRect
                insetRect.set(insets.left(), insets.top(), insets.right(), insets.bottom())
                // The raw insets are fitted against the decor group, and the margins below come
                // from the fitted rect, not the raw insets.
                ViewInsetUtils.fit(delegate.decorGroup, insetRect, outRect)
                val top = insetRect.top
                val left = insetRect.left
                val right = insetRect.right
                val rootInsets = RootInsets.get(delegate.decorGroup)
                val rootLeft = if (rootInsets == null) 0 else rootInsets.left()
                val rootRight = if (rootInsets == null) 0 else rootInsets.right()
                // Margins are rewritten only when they differ, so an unchanged layout does not
                // trigger another layout pass.
                if (layoutParams.topMargin == top && layoutParams.leftMargin == left
                    && layoutParams.rightMargin == right
                ) {
                    marginsChanged = false
                } else {
                    layoutParams.topMargin = top
                    layoutParams.leftMargin = left
                    layoutParams.rightMargin = right
                    marginsChanged = true
                }
                // A guard is created only once there is a top inset. After that it is resized to
                // the current top margin and the root view's side insets, even if the margin drops
                // to zero.
                if (top > 0 && delegate.statusGuard == null) {
                    delegate.statusGuard = View(context)
                    delegate.statusGuard.visibility = View.GONE
                    // match parent width, gravity top|left
                    val guardParams = FrameLayout.LayoutParams(-1, layoutParams.topMargin, 51)
                    guardParams.leftMargin = rootLeft
                    guardParams.rightMargin = rootRight
                    delegate.decorGroup.addView(delegate.statusGuard, -1, guardParams)
                } else {
                    val guard = delegate.statusGuard
                    if (guard != null) {
                        val guardParams = guard.layoutParams as ViewGroup.MarginLayoutParams
                        val height = guardParams.height
                        val topMargin = layoutParams.topMargin
                        if (height != topMargin || guardParams.leftMargin != rootLeft || guardParams.rightMargin != rootRight) {
                            guardParams.height = topMargin
                            guardParams.leftMargin = rootLeft
                            guardParams.rightMargin = rootRight
                            delegate.statusGuard.layoutParams = guardParams
                        }
                    }
                }
                val guard = delegate.statusGuard
                val hasGuard = guard != null
                // The color is picked only while the guard is not yet visible, so it follows the
                // light status bar flag each time the guard is about to be shown.
                if (hasGuard && guard.visibility != View.VISIBLE) {
                    val statusGuard = delegate.statusGuard
                    // 0x2000: light status bar flag
                    statusGuard.setBackgroundColor(
                        if ((statusGuard.windowSystemUiVisibility and 0x2000) != 0)
                            ResourceColors.getColor(context, R.color.abc_decor_view_status_guard_light)
                        else
                            ResourceColors.getColor(context, R.color.abc_decor_view_status_guard)
                    )
                }
                if (!delegate.overlayMode && hasGuard) {
                    adjustedTop = 0
                }
                showStatusGuard = hasGuard
            } else if (layoutParams.topMargin != 0) {
                layoutParams.topMargin = 0
                showStatusGuard = false
            } else {
                showStatusGuard = false
                marginsChanged = false
            }
            if (marginsChanged) {
                delegate.insetView.layoutParams = layoutParams
            }
        } else {
            showStatusGuard = false
        }
        val statusGuard = delegate.statusGuard
        if (statusGuard != null) {
            statusGuard.visibility = if (showStatusGuard) View.VISIBLE else View.GONE
        }
        // New insets are built only when the top changed. The builder is picked by SDK level, from
        // 36 down to the base builder, and the original left, right and bottom are kept.
        if (originalTop != adjustedTop) {
            val left = insets.left()
            val right = insets.right()
            val bottom = insets.bottom()
            val sdk = Build.VERSION.SDK_INT
            val builder: InsetsBuilder = if (sdk >= 36) {
                InsetsBuilder36(insets)
            } else if (sdk >= 35) {
                InsetsBuilder35(insets)
            } else if (sdk >= 34) {
                InsetsBuilder34(insets)
            } else if (sdk >= 31) {
                InsetsBuilder31(insets)
            } else if (sdk >= 30) {
                InsetsBuilder30(insets)
            } else {
                InsetsBuilder(insets)
            }
            builder.setSystemWindowInsets(EdgeInsets.of(left, adjustedTop, right, bottom))
            result = builder.build()
        }
        val platformInsets = result.toWindowInsets()
        if (platformInsets != null) {
            // The view applies the insets itself, and a changed platform result is wrapped again
            // for the caller.
            val applied = view.onApplyWindowInsets(platformInsets)
            if (applied != platformInsets) {
                return WindowInsetsWrapper.wrap(view, applied)
            }
        }
        return result
    }

    override fun onPermissionsGranted(granted: List<*>) {
    }

    override fun onPermissionsCancelled() {
    }

    /**
     * Takes the time from the native audio mixer's clock, so it stays on the same timeline as
     * playout timestamps.
     */
    override fun monotonicTimeUs(): Long {
        return SellyAudioMixer.monotonicTimeUs()
    }

    /**
     * Returns the same microsecond clock value, not a separate frame counter.
     */
    override fun getFrameCount(): Long = monotonicTimeUs()

    /**
     * Emits an "update" event with no payload through the media holder's emitter.
     */
    override fun onUpdate() {
        (this.target as MediaHolder).emitter.emit(null, "update", null, null, 0)
    }

    @Throws(IOException::class)
    fun getDecodeDurationMs(input: ExtractorInput, framePredicate: Id3Decoder.FramePredicate?, peekLimit: Int): Metadata? {
        val buffer = this.target as ParsableByteArray
        var metadata: Metadata? = null
        var consumed = 0
        while (true) {
            var attempt = 0
            while (true) {
                // The window slides over a 20-byte buffer. At attempt 3 it covers indices 3 to 12,
                // and the new byte lands at index 12.
                val searchOffset = attempt % 10
                val searchEnd = searchOffset + 10
                // Every tenth attempt the last nine window bytes, indices 10 to 18, are copied
                // back to the front, so the window can restart at index 0 and read its new byte
                // into index 9.
                if (searchOffset == 0 && attempt != 0) {
                    val data = buffer.data
                    System.arraycopy(data, 10, data, 0, 9)
                }
                val readLength = if (attempt == 0) 10 else 1
                try {
                    input.peekFully(buffer.data, searchEnd - readLength, readLength)
                } catch (e: EOFException) {
                    input.resetPeekPosition()
                    input.advancePeekPosition(consumed)
                    return metadata
                }
                buffer.setPosition(searchOffset)
                buffer.setLimit(searchEnd)
                if (buffer.bytesLeft() < 3) {
                    throw IndexOutOfBoundsException("position=" + buffer.position + ", limit=" + buffer.limit())
                }
                val tagId = buffer.readUnsignedInt24()
                buffer.position -= 3
                val tagStart = buffer.position
                // "ID3" tag header
                if (tagId == 4801587) {
                    buffer.skipBytes(6)
                    // The tag size is synchsafe, so it excludes the 10-byte header; a size of 500
                    // gives frameSize 510.
                    val size = buffer.readSynchSafeInt()
                    val frameSize = size + 10
                    // Only the first tag is decoded; later tags are peeked past without being
                    // parsed.
                    if (metadata == null) {
                        val header = ByteArray(frameSize)
                        System.arraycopy(buffer.data, tagStart, header, 0, 10)
                        input.peekFully(header, 10, size)
                        metadata = Id3Decoder(framePredicate).decode(header, frameSize)
                    } else {
                        input.advancePeekPosition(size)
                    }
                    // Bytes skipped before the tag count toward consumed. After the break the
                    // outer loop begins a fresh 10-byte read at the next tag position.
                    consumed += attempt + frameSize
                    break
                }
                // If these four bytes are not an MPEG frame header, the window moves on by one
                // byte. The buffer grows to 20 bytes before the first slide.
                if (MpegAudioUtil.getFrameSize(buffer.readInt()) == -1) {
                    if (attempt == 0) {
                        buffer.ensureCapacity(20)
                    }
                    attempt++
                    if (attempt <= peekLimit) {
                        continue
                    }
                }
                // A valid frame header or a used-up peekLimit ends the scan. The frame bytes are
                // left unconsumed, so a reader can start from the audio.
                input.resetPeekPosition()
                input.advancePeekPosition(consumed)
                return metadata
            }
        }
    }

    override fun get(): Any? {
        // The package name of the context from the value source is returned, and a null name
        // throws.
        val packageName: String? = ((this.target as ValueSource<*>).get() as Context).packageName
        if (packageName == null) {
            throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        }
        return packageName
    }

    override fun onPermissionsResult(granted: List<*>, denied: List<*>, pending: List<*>) {
    }

    /**
     * Swaps in the new settings with compare-and-set, retrying if another thread changed the state
     * in between. An open or empty state is always replaced. A closed state is replaced only by a
     * higher version: closed version 3 gives way to version 5 but not to version 3. An initial
     * state is kept, and any other value throws.
     */
    fun applyAudioMaskState(newState: QoeSettings) {
        val holder = this.target as StateHolder
        var expected: Any?
        var desired: Any?
        do {
            expected = holder.current()
            val current = expected as QoeSettings?
            desired = current
            if (desired !is StateOpen && desired != LayerKind.EMPTY) {
                if (desired !is StateClosed) {
                    if (desired !is StateInitial) {
                        throw TypedException(false)
                    }
                } else if (newState.version > current!!.version) {
                    desired = newState
                }
            } else {
                desired = newState
            }
            // The holder stores NULL_VALUE instead of null, so both compare-and-set arguments are
            // mapped the same way.
            val nullValue = StateDefaults.NULL_VALUE
            if (expected == null) expected = nullValue
            if (desired == null) desired = nullValue
        } while (!holder.compareAndSet(expected, desired))
    }

    override fun readPosition(update: Boolean): Long {
        // Resets the mixer's local playout and returns the value the mixer reports.
        return (this.target as SellyAudioMixer).resetLocalPlayout(update)
    }

    /**
     * The whole array is pushed from offset 0. The mixer's numeric status is mapped to a write
     * result, and any unknown code becomes INTERNAL_ERROR.
     */
    override fun writeSamples(key: Long, data: ShortArray, length: Int, timestamp: Long): PcmWriteResult {
        return when ((this.target as SellyAudioMixer).pushLocalPlayout(key, data, 0, length, timestamp)) {
            0 -> PcmWriteResult.ACCEPTED
            1 -> PcmWriteResult.BUSY
            2 -> PcmWriteResult.INVALID_ARGUMENT
            3 -> PcmWriteResult.DISABLED
            4 -> PcmWriteResult.STALE_GENERATION
            5 -> PcmWriteResult.BUFFER_FULL
            6 -> PcmWriteResult.STALE_TIMESTAMP
            else -> PcmWriteResult.INTERNAL_ERROR
        }
    }

    /**
     * Builds the request path from the method's full name, for example "/svc.Echo/Call". When a
     * payload is given, the request is switched to GET and the payload is encoded into the query
     * string, so it travels in the URL instead of a body.
     */
    fun startStream(headers: RequestHeaders?, payload: ByteArray?) {
        Tracing.start()
        try {
            val stream = this.target as ClientStream
            var path = "/" + stream.methodDescriptor.fullMethodName
            if (payload != null) {
                stream.useGet = true
                path = path + "?" + Codec.DEFAULT.encode(payload)
            }
            // The request is started under the stream state's lock so it cannot interleave with
            // other state changes.
            synchronized(stream.state.lock) {
                StreamState.startRequest(stream.state, headers, path)
            }
        } catch (t: Throwable) {
            // If the closing trace step throws while an error is already in flight, its error is
            // attached as suppressed, and the original error is rethrown.
            try {
                Tracing.impl.javaClass
            } catch (sup: Throwable) {
                t.addSuppressed(sup)
            }
            throw t
        }
        Tracing.impl.javaClass
    }

    /**
     * Holds both the instance monitor and the store's own lock. The preferences are cleared with
     * apply, so the disk write finishes asynchronously.
     */
    @Synchronized
    fun clear() {
        val store = this.target as CredentialStore
        val lock = store.lock
        lock.lock()
        try {
            store.prefs.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    /**
     * The platform error type goes into the message after the "android-unhandled: " prefix, so
     * callers can tell unmapped failures apart.
     */
    override fun onError(error: SignalCredentialStateException) {
        (this.target as SignalCallback).onError(
            PasskeyError("android-unhandled: " + error.type, error.message, null)
        )
    }

    override fun onInfoWindowClick(marker: MapMarker?) {
        val holder = this.target as ClusterHolder
        // Clicks are forwarded only while a cluster item listener is set. The marker is mapped
        // back to its cluster entry through the marker cache.
        if (ClusterHolder.getInfoWindowClickListener(holder) != null) {
            ClusterHolder.getInfoWindowClickListener(holder).onClusterItemInfoWindowClick(
                ClusterHolder.getMarkerCache(holder).markerToItem.get(marker) as ClusterEntry
            )
        }
    }

    /**
     * A successful signal carries no data to the callback; only success is reported.
     */
    override fun onResult(response: SignalCredentialStateResponse) {
        (this.target as SignalCallback).onSuccess()
    }

    /**
     * Type 5 matches items whose UUID equals the target. Any other type accepts an item while the
     * target record is unfinished, but first casts the item to Long, which throws for other
     * classes.
     */
    override fun test(item: Any?): Boolean {
        return when (this.type) {
            5 -> ((item as UuidHolder).id as UUID) == this.target as UUID
            else -> {
                item as Long?
                !(this.target as SevenFieldRecord).isFinished()
            }
        }
    }

    companion object {
        /**
         * Lazily created process-wide instance that getInstance returns; it holds a credential
         * store.
         */
        @JvmField
        var getE: DispatcherHolder? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DispatcherHolder {
            val applicationContext = context.applicationContext
            synchronized(DispatcherHolder::class.java) {
                var instance = getE
                if (instance == null) {
                    instance = DispatcherHolder(applicationContext, 0)
                    getE = instance
                }
                return instance
            }
        }
    }
}
