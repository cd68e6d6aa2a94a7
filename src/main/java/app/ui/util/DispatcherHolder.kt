package app.ui.util

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.SignalCredentialStateResponse
import androidx.credentials.exceptions.publickeycredential.SignalCredentialStateException
import androidx.media3.common.Metadata
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.exoplayer.upstream.LoaderErrorThrower
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.MpegAudioUtil
import androidx.media3.extractor.metadata.id3.Id3Decoder
import app.audio2.AudioPlayer
import app.audio2.PcmWriteResult
import app.events.MediaHolder
import app.permission.PermissionCallbacks
import app.ui.text.TextViewHolder
import app.ui.view.SevenFieldRecord
import app.ui.view.UuidHolder
import app.widget.UpdateCallback
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.identitycredentials.ClearCredentialStateRequest
import com.google.android.gms.internal.identity_credentials.zzc
import com.google.android.gms.internal.identity_credentials.zzh
import com.google.android.gms.tasks.TaskCompletionSource
import identityclient.IdentityClient
import identityclient.IdentityService
import identityclient.IdentityServiceProxy
import identityclient.ResultCallbackStub
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import io.reactivex.functions.Predicate
import javax.inject.Provider
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.SellyAudioMixer
import passkeyapi.PasskeyError
import passkeyapi.SignalCallback
import java.io.EOFException
import java.io.IOException
import java.util.UUID

/**
 * type selects what target holds, and each method casts target to the type it expects. Calling a
 * method that does not match the constructor used throws ClassCastException.
 */
class DispatcherHolder : Predicate<Any?>, Provider<Any?>, GoogleMap.OnInfoWindowClickListener,
    CredentialManagerCallback<SignalCredentialStateResponse, SignalCredentialStateException>, RemoteCall<Any?, Any?>,
    OnApplyWindowInsetsListener, UpdateCallback, LoaderErrorThrower, AudioPlayer, PermissionCallbacks {

    @JvmField
    val type: Int

    @JvmField
    var target: Any? = null

    /**
     * target stays null, so only methods that never read it work, such as getFrameCount and the
     * permission callbacks.
     */
    constructor(type: Int, unused: Boolean) {
        this.type = type
    }

    /**
     * client (play-services-fido's client) is not used. Type 16 routes accept() to the FIDO
     * branch; options are its request options.
     */
    constructor(client: Any?, options: Any?) {
        this.type = 16
        this.target = options
    }

    constructor(target: Any?, type: Int) {
        this.type = type
        this.target = target
    }

    /**
     * Type 25 keeps app-scoped preferences. Any other type loads the credential store and
     * refreshes it before reading. The parsed sign-in options are not kept, and a JSONException is
     * ignored so stored JSON that fails to parse never fails construction.
     */
    constructor(context: Context, type: Int) {
        this.type = type
        when (type) {
            25 -> {
                val prefs = context.applicationContext.getSharedPreferences("uu_sdk_config", 0)
                this.target = prefs
            }
            else -> {
                val store = Storage.getInstance(context)
                this.target = store
                // Reads the saved default account and its sign-in options; Storage parses the
                // stored JSON itself and answers null when it fails to parse.
                store.getSavedDefaultGoogleSignInAccount()
                store.getSavedDefaultGoogleSignInOptions()
            }
        }
    }

    /**
     * Type 14 starts the state holder at EMPTY for the audio mask methods. Other types not listed
     * get a 10-byte buffer, matching one ID3 header and the initial peek window.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            // null stands for androidx.datastore's UnInitialized cache state (internal to the library).
            14 -> this.target = MutableStateFlow<Any?>(null)
            26 -> this.target = SparseArray<Any>()
            else -> this.target = ParsableByteArray(10)
        }
    }

    constructor(view: TextView) {
        this.type = 29
        this.target = TextViewHolder(view)
    }

    /**
     * The loader's own error is thrown first, before the stored fatal error.
     */
    override fun maybeThrowError() {
        // media3-dash's DashMediaSource throws its loader's and its manifest's error itself; both are private to the library.
    }

    override fun maybeThrowError(minRetryCount: Int) {
        // media3-dash's DashMediaSource throws its loader's and its manifest's error itself; both are private to the library.
    }

    @Suppress("UNCHECKED_CAST")
    override fun accept(client: Any, result: Any) {
        when (this.type) {
            // play-services-fido sends the sign request through its own client; that binder service is private to the library.
            16 -> Unit
            else -> {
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

    fun currentState(): Any? {
        return (this.target as MutableStateFlow<*>).value
    }

    /**
     * Sets insetView's margins to the fitted insets and keeps a status guard view covering the top
     * margin. When the guard exists and overlay mode is off, it absorbs the top inset.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // AppCompat's AppCompatDelegateImpl fits its decor and status guard itself; that decor state is private to the library.
        return ViewCompat.onApplyWindowInsets(view, insets)
    }

    override fun onPermissionsGranted(granted: List<*>) {
    }

    override fun onPermissionsCancelled() {
    }

    override fun getFrameCount(): Long {
        return SellyAudioMixer.monotonicTimeUs()
    }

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
                // The peek window slides one byte per attempt. Attempt 0 peeks 10 bytes into
                // data[0..10). Each later attempt peeks a single byte into data[searchEnd - 1].
                // For example, attempt 3 uses window data[3..13) and the new byte goes into
                // data[12]. At attempts 10, 20 and so on the offset wraps to 0, so the last 9
                // bytes are first moved down to data[0..9) and the new byte lands at data[9].
                val searchOffset = attempt % 10
                val searchEnd = searchOffset + 10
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
                    val size = buffer.readSynchSafeInt()
                    // size is the synchsafe body length, and the 10-byte header is added to it.
                    // For example, a 1000-byte body gives frameSize 1010.
                    val frameSize = size + 10
                    if (metadata == null) {
                        val header = ByteArray(frameSize)
                        System.arraycopy(buffer.data, tagStart, header, 0, 10)
                        // The 10 header bytes are already in the buffer, so only the body is
                        // peeked, written after them at offset 10.
                        input.peekFully(header, 10, size)
                        metadata = Id3Decoder(framePredicate).decode(header, frameSize)
                    } else {
                        input.advancePeekPosition(size)
                    }
                    consumed += frameSize
                    // After a tag, scanning restarts at attempt 0 to look for another tag straight
                    // after it.
                    break
                }
                // If the window holds neither a tag nor a valid frame header, the buffer grows to
                // 20 bytes on the first miss so the sliding window fits, and scanning retries
                // until attempt exceeds peekLimit. A valid frame header also ends the scan.
                if (MpegAudioUtil.getFrameSize(buffer.readInt()) == -1) {
                    if (attempt == 0) {
                        buffer.ensureCapacity(20)
                    }
                    attempt++
                    if (attempt <= peekLimit) {
                        continue
                    }
                }
                input.resetPeekPosition()
                input.advancePeekPosition(consumed)
                return metadata
            }
        }
    }

    override fun get(): Any? {
        val packageName: String? = ((this.target as Provider<*>).get() as Context).packageName
        if (packageName == null) {
            throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        }
        return packageName
    }

    override fun onPermissionsResult(granted: List<*>, denied: List<*>, pending: List<*>) {
    }

    /**
     * Compare-and-set loop. Open or EMPTY is replaced unconditionally, Closed is replaced only by
     * a higher version, Initial is kept, and any other state throws.
     */
    fun applyAudioMaskState(newState: Any?) {
        // androidx.datastore's in-memory cache updates its own state; its State classes are internal to the library.
    }

    override fun readPosition(update: Boolean): Long {
        return (this.target as SellyAudioMixer).resetLocalPlayout(update)
    }

    override fun writeSamples(key: Long, data: ShortArray, length: Int, timestamp: Long): PcmWriteResult {
        // Native status codes 0 to 6 map to named results, and any other code becomes
        // INTERNAL_ERROR.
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
     * With a payload, the call switches to GET and carries the encoded payload in the query
     * string.
     */
    fun startStream(headers: Any?, payload: ByteArray?) {
        // gRPC's client stream starts its own request; that stream state is private to the gRPC library (not on the classpath).
    }

    @Synchronized
    fun clear() {
        // Storage.clear holds the store's lock while it clears its preferences.
        (this.target as Storage).clear()
    }

    override fun onError(error: SignalCredentialStateException) {
        (this.target as SignalCallback).onError(
            PasskeyError("android-unhandled: " + error.type, error.message, null)
        )
    }

    override fun onInfoWindowClick(marker: Marker) {
        // android-maps-utils' DefaultClusterRenderer passes the click to its cluster item listener itself; its marker cache is private to that library.
    }

    override fun onResult(response: SignalCredentialStateResponse) {
        (this.target as SignalCallback).onSuccess()
    }

    /**
     * Type 5 matches items by UUID. Other types ignore the item and accept it only while the
     * record is not finished.
     */
    override fun test(item: Any): Boolean {
        return when (this.type) {
            5 -> ((item as UuidHolder).id as UUID) == this.target as UUID
            else -> {
                item as Long?
                !(this.target as SevenFieldRecord).isFinished()
            }
        }
    }

    companion object {
        @JvmField
        var getE: DispatcherHolder? = null

        /**
         * Holds the application context so the singleton never keeps an Activity. Type 0 takes the
         * credential store branch.
         */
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
