/*
 * Holds an Int kind tag and three untyped slots whose meaning depends on which constructor filled
 * them. Each method casts the slots to the types it expects, so calling a method on an instance
 * built with a different layout fails with a ClassCastException. By implementing several callback
 * and provider interfaces, one object can act as a capture observer, a task or HTTP callback, a
 * dependency factory, a cipher, a line reader or a layout measurer. Some methods rewrite the slots
 * as working state: nextLine, getFont, sniffStream, releaseEgl and attachNetworkListener. Some
 * calls depend on order: constructors precompute what later calls read, hasNextLine fills what
 * nextLine returns, and recycleAttributes must come after the attribute getters.
 */
package app.internal

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.bluetooth.BluetoothGatt
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.opengl.EGL14
import android.os.Build
import android.os.PersistableBundle
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import app.ble.ConnectionComponent
import app.ble.GattOperationRunner
import app.ble.MediaConfig
import app.blecompat.ConnectionOperation
import app.blecompat.ConnectionSettings
import app.blecompat.SdkCompat
import com.polidea.rxandroidble2.internal.RxBleLog
import com.polidea.rxandroidble2.internal.serialization.QueueReleaseInterface
import app.bleops.GattCallbackRelay
import app.dispatch2.TaskFactory
import com.google.crypto.tink.subtle.Bytes
import app.dispatch.DispatchLambda
import app.collect.ListBuilder
import app.connection.ConnectionStateRelay
import com.it_nomads.fluttersecurestorage.ciphers.RSACipher18Implementation
import io.reactivex.disposables.Disposable
import androidx.core.content.res.ResourcesCompat.FontCallback
import app.dispatch.DrawableManager
import app.dispatch.LazyValue
import app.layout.Widget
import app.requests.PendingRequests
import io.reactivex.ObservableEmitter
import com.google.crypto.tink.subtle.EngineFactory
import com.google.crypto.tink.subtle.Validators
import com.google.crypto.tink.config.internal.TinkFipsUtil
import androidx.media3.common.DataReader
import androidx.media3.common.util.Assertions
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.SniffFailure
import com.google.common.base.Joiner
import com.google.common.collect.ImmutableList
import com.google.common.collect.Lists
import androidx.core.content.res.ResourcesCompat
import app.gattops.ConnectionParams
import com.polidea.rxandroidble2.internal.operations.DisconnectOperation
import app.gattops.GattConnection
import app.gattops.OperationTimeout
import app.gl.EglContextHolder
import app.gl.EglCore
import app.gl.EglDefaults
import androidx.appcompat.content.res.AppCompatResources
import okhttp3.Headers
import app.inject.BooleanHolder
import javax.inject.Provider
import com.google.crypto.tink.mac.HmacKey
import com.google.crypto.tink.mac.HmacParameters
import com.google.crypto.tink.util.SecretBytes
import androidx.constraintlayout.solver.widgets.ConstraintWidget
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer
import androidx.constraintlayout.solver.widgets.analyzer.BasicMeasure
import app.media5.CameraMediaManager
import app.model.ObservableProperty
import com.google.crypto.tink.prf.Prf
import com.google.android.datatransport.Priority
import app.provide.LazyProvider
import qoe.NetworkType
import qoe.Flight
import qoe.BatchSender
import qoe.QoeUploader
import io.reactivex.SingleObserver
import app.reactive.WorkScheduler
import app.rtc3.NetworkStateCallback
import app.rtc3.NetworkStateManager
import app.rtc3.WhipHelper
import app.rtc4.FrameTap
import app.rtc4.NetworkCallback
import app.rtc4.RtcCallCore
import app.rtc4.VideoInputController
import clock.UptimeClock
import common.WallClock
import runtime.EventRuntime
import runtime.Uploader
import io.reactivex.schedulers.Schedulers
import app.scheduling.SchedulingModule
import app.callbacks.EventStore
import kotlinx.coroutines.Job
import app.util.coroutines.ChannelHelpers
import runtime.RuntimeConfig
import com.google.crypto.tink.mac.internal.AesUtil
import com.google.android.datatransport.runtime.dagger.internal.Factory
import app.webrtc.capture.CaptureOwner
import app.webrtc.capture.CaptureSettings
import app.webrtc.capture.FrameProducer
import app.webrtc.capture.FrameSource2
import app.webrtc.capture.SnapshotPhase
import app.webrtc.capture.SourceGraph
import app.webrtc.capture.SourceSnapshot
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.logging.Logging
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig
import com.google.android.datatransport.runtime.util.PriorityMapping
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.pedro.common.socket.java.NamedThreadFactory
import java.io.BufferedReader
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.util.ArrayDeque
import java.util.Arrays
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.Adler32
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame
import org.webrtc.VideoSource

/**
 * Only finalize and get() branch on kind. Every other member assumes the caller built the instance
 * with the matching constructor and slot layout.
 */
open
class MultiHolder : CapturerObserver, SourceGraph, OnCompleteListener<Any?>, Provider<Any?>, Factory<Any?>,
    Prf, Callback, SingleObserver<Any> {
    /**
     * Tags the slot layout. finalize releases EGL only for 10, and get() picks which object to
     * build from this value.
     */
    @JvmField
    val kind: Int
    /**
     * First untyped slot. Its type depends on the constructor, for example a Context, Cipher,
     * EglCore or CapturerObserver.
     */
    @JvmField
    var primary: Any? = null
    /**
     * Second untyped slot. For some layouts, methods replace it at run time, such as the chosen
     * extractor in sniffStream or the network callback in attachNetworkListener.
     */
    @JvmField
    var secondary: Any? = null

    /** [primary] as the media teardown reads a bridge's video source. */
    val source: Any? get() = primary
    /**
     * Third untyped slot. It is often used as mutable working state, such as the peeked line, the
     * scratch TypedValue or the current StreamInput.
     */
    @JvmField
    var tertiary: Any? = null

    /**
     * Checks the parameters in primary against the key bytes in secondary and the optional Int ID
     * in tertiary, then builds an output prefix from the variant. NO_PREFIX gives an empty prefix;
     * every other known variant gives five bytes, a marker byte and then the ID as a big-endian
     * int. For example, ONE_PREFIX with ID 0x01020304 gives 01 01 02 03 04, and ZERO_PREFIX with
     * the same ID gives 00 01 02 03 04.
     */
    fun buildKey(): HmacKey {
        val d1 = primary as HmacParameters?
            ?: throw GeneralSecurityException("Cannot build without parameters and/or key material")
        val e1 = secondary as SecretBytes?
            ?: throw GeneralSecurityException("Cannot build without parameters and/or key material")
        // The length of the key material must equal the size configured in the parameters, or
        // building fails.
        if (d1.keySizeBytes != e1.size()) {
            throw GeneralSecurityException("Key size mismatch")
        }
        val variant = d1.variant
        // The ID and the variant must agree: prefixed variants need an ID, and NO_PREFIX must have
        // none. The two checks reject both mismatches before any prefix is built.
        if (variant != HmacParameters.Variant.NO_PREFIX && tertiary as Int? == null) {
            throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
        }
        if (variant == HmacParameters.Variant.NO_PREFIX && tertiary as Int? != null) {
            throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
        }
        val prefix = if (variant == HmacParameters.Variant.NO_PREFIX) {
            com.google.crypto.tink.util.Bytes.copyFrom(ByteArray(0))
        } else if (variant == HmacParameters.Variant.CRUNCHY || variant == HmacParameters.Variant.LEGACY) {
            com.google.crypto.tink.util.Bytes.copyFrom(ByteBuffer.allocate(5).put(0.toByte()).putInt(tertiary as Int).array())
        } else if (variant == HmacParameters.Variant.TINK) {
            com.google.crypto.tink.util.Bytes.copyFrom(ByteBuffer.allocate(5).put(1.toByte()).putInt(tertiary as Int).array())
        } else {
            throw IllegalStateException("Unknown HmacParameters.Variant: ${d1.variant}")
        }
        // HmacKey's constructor is private: its builder makes the key, with this same output
        // prefix (HmacKey.getOutputPrefix).
        return HmacKey.builder().setParameters(d1).setKeyBytes(e1).setIdRequirement(tertiary as Int?).build()
    }

    /**
     * Runs when the object is collected. For kind 10 it releases the EGL display and context;
     * releaseEgl skips the EGL calls if they were already released.
     */
    protected fun finalize() {
        if (kind == 10) {
            releaseEgl()
        }
    }

    /**
     * The kind 6 constructor stores the VideoSource in primary as well as secondary, so this cast
     * succeeds for that layout.
     */
    override fun getVideoSource(): Any = primary as VideoSource

    /**
     * Forwards to the observer in primary (kind 5 layout).
     */
    override fun onCapturerStarted(success: Boolean) {
        (primary as CapturerObserver).onCapturerStarted(success)
    }

    override fun onCapturerStopped() {
        (primary as CapturerObserver).onCapturerStopped()
    }

    /**
     * Builds a producer from the call core in tertiary and the source in secondary (kind 6
     * layout). Passing NONE fails the check, and faceBatcher is passed on only when it is a
     * CaptureSettings, otherwise null.
     */
    override fun createFrameProducer(sourceType: FrameSource2, faceBatcher: Any?): FrameProducer {
        check(sourceType != FrameSource2.NONE)
        return VideoInputController(
            tertiary as RtcCallCore,
            secondary as VideoSource,
            sourceType,
            faceBatcher as? CaptureSettings
        )
    }

    /**
     * Kind 5 layout. The tap in secondary sees the frame first, and its exceptions are swallowed
     * so a failing tap cannot stop delivery to the observer. After that, the optional callback in
     * tertiary runs; the constructor leaves it null.
     */
    override fun onFrameCaptured(frame: VideoFrame) {
        val observer = primary as CapturerObserver
        try {
            (secondary as FrameTap).invoke(frame)
        } catch (e: Throwable) {
        }
        observer.onFrameCaptured(frame)
        val callback = tertiary as (() -> Unit)?
        callback?.invoke()
    }

    /**
     * Builder for UploadContext: primary is the backend name, secondary the optional extras and
     * tertiary the priority. All missing fields are collected before throwing, so a holder with
     * neither set reports "Missing required properties: backendName priority".
     */
    fun buildKey2(): TransportContext {
        var missing = ""
        if (primary as String? == null) {
            missing += " backendName"
        }
        if (tertiary as Priority? == null) {
            missing += " priority"
        }
        if (missing.isNotEmpty()) {
            throw IllegalStateException("Missing required properties:$missing")
        }
        return TransportContext.builder()
            .setBackendName(primary as String)
            .setExtras(secondary as ByteArray?)
            .setPriority(tertiary as Priority)
            .build()
    }

    /**
     * Acts only when the call core in tertiary still uses this holder's source and the requested
     * state differs. A repeated call with the same value, or a call for a source that is no longer
     * current, changes nothing. Otherwise it stores the flag, updates the source state and
     * publishes the current video state with the current config.
     */
    /**
     * The graph's state now (kind 5 layout): RUNNING while the core publishes from this graph's
     * source, PENDING otherwise.
     */
    override fun snapshot(): SourceSnapshot {
        val core = tertiary as RtcCallCore
        val running = core.videoSource === secondary as VideoSource && core.externalVideoPublishing
        return SourceSnapshot(0L, if (running) SnapshotPhase.RUNNING else SnapshotPhase.PENDING, false, null, null)
    }

    override fun setSourceActive(active: Boolean) {
        val handler = tertiary as RtcCallCore
        if (handler.videoSource === secondary as VideoSource && handler.externalVideoPublishing != active) {
            handler.externalVideoPublishing = active
            handler.applyCaptureState()
            val core = tertiary as RtcCallCore
            core.sendMediaState(
                video = core.videoPublishState().enabled,
                source = core.videoSourceType
            )
        }
    }

    /**
     * First cancels the pending task in primary. The shared flag in secondary then lets this
     * holder reply only if no reply was recorded yet, and it sets the flag before replying.
     */
    fun onResult(value: Any?) {
        val allowed = value as Boolean
        val pendingTask = primary as Job
        pendingTask.cancel()
        val replied = secondary as Ref.BooleanRef
        if (!replied.element) {
            replied.element = true
            val request = tertiary as io.flutter.plugins.googlesignin.a_2
            val reply = request.b
            val result = Result.success(allowed).exceptionOrNull()
            if (result != null) {
                reply.reply(ChannelHelpers.describeThrowable(result))
            } else {
                reply.reply(listOf(allowed))
            }
        }
    }

    /**
     * Maps the active network's transports to a NetworkType. It returns UNKNOWN when the context
     * is null, the network-state permission is missing, there is no active network or
     * capabilities, or the lookup throws.
     */
    fun getNetworkType(): NetworkType {
        val context = primary as Context? ?: return NetworkType.UNKNOWN
        if (context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return NetworkType.UNKNOWN
        }

        val result = kotlin.runCatching {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return@runCatching NetworkType.UNKNOWN
            val capabilities =
                connectivityManager.getNetworkCapabilities(network) ?: return@runCatching NetworkType.UNKNOWN
            // VPN is tested first, so a VPN running over Wi-Fi reports VPN, and Wi-Fi is preferred
            // over cellular when both are present.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkType.VPN
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
                else -> NetworkType.UNKNOWN
            }
        }

        // A failure is only logged; the caller still gets UNKNOWN from getOrDefault below.
        result.onFailure {
            WhipHelper.logWarn(
                "InteractiveQoeBinder",
                "read rtc qoe network type failed: " + it.message
            )
        }
        return result.getOrDefault(NetworkType.UNKNOWN)
    }

    /**
     * When the task completes, removes its key from the shared pending map while holding that
     * map's lock. It then cancels the scheduled future without interrupting it, so the timeout
     * never fires for a finished request.
     */
    override fun onComplete(task: Task<Any?>) {
        val l1 = primary as PendingRequests
        val task2 = secondary as String
        val future = tertiary as ScheduledFuture<*>
        val map = l1.pending
        synchronized(map) {
            map.remove(task2)
        }
        future.cancel(false)
    }

    /**
     * Kind 1 layout: primary is the cipher, secondary the random source and tertiary the AES key.
     * A fresh random IV is drawn on every call and written in front of the ciphertext. For
     * example, a 20-byte plaintext pads to 32 bytes of ciphertext, giving 16 + 32 = 48 bytes out.
     */
    fun encrypt(plaintext: ByteArray): ByteArray {
        val ivSize = getIvSize()
        val iv = ByteArray(ivSize)
        val random = secondary as SecureRandom
        random.nextBytes(iv)
        val ivSpec = createIvSpec(iv)
        val cipher = primary as Cipher
        // The shared cipher is re-initialised with the new IV on every call, so no IV is reused
        // across calls on this object.
        cipher.init(
            Cipher.ENCRYPT_MODE,
            tertiary as Key,
            ivSpec
        )
        val ciphertext = cipher.doFinal(plaintext)
        val output = ByteArray(ciphertext.size + ivSize)
        System.arraycopy(iv, 0, output, 0, ivSize)
        System.arraycopy(ciphertext, 0, output, ivSize, ciphertext.size)
        return output
    }

    /**
     * A failed disconnect still completes the same way as onSuccess, but without closing the
     * BluetoothGatt, because the operation is treated as disconnected.
     */
    override fun onError(exception: Throwable) {
        RxBleLog.w(
            exception,
            "Disconnect operation has been executed but finished with an error - considering disconnected."
        )
        val operation = tertiary as DisconnectOperation
        val emitter = primary as ObservableEmitter<*>
        val queueRelease = secondary as QueueReleaseInterface
        operation.finalizeDisconnection(emitter, queueRelease)
    }

    /**
     * AES-CMAC over input, using the two subkeys prepared by the byte-array constructor: secondary
     * holds the first and tertiary the second. The 16-byte tag is cut to outputLength.
     */
    override fun compute(input: ByteArray, outputLength: Int): ByteArray {
        if (outputLength > 16) {
            throw InvalidAlgorithmParameterException("outputLength too large, max is 16 bytes")
        }
        if (!TinkFipsUtil.AlgorithmFipsCompatibility.ALGORITHM_NOT_FIPS.isCompatible()) {
            throw GeneralSecurityException("Can not use AES-CMAC in FIPS-mode.")
        }
        val cipher = EngineFactory.CIPHER.getInstance("AES/ECB/NoPadding")
        val key = primary as SecretKeySpec
        // ECB without padding on single blocks makes each doFinal one block encryption.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Empty input still counts as one block. For example, 20 bytes give ceil(1.25) = 2 blocks,
        // and 0 bytes give max(1, 0) = 1.
        val blockCount = maxOf(1, ceil(input.size / 16.0).toInt())
        // A complete last block is mixed with the first subkey, a partial one is padded and mixed with the second.
        val prefixBlock = if (blockCount * 16 == input.size) {
            Bytes.xor(input, (blockCount - 1) * 16, secondary as ByteArray, 0, 16)
        } else {
            // For a 20-byte input the suffix is bytes 16 to 19. It is copied into a 16-byte block,
            // with the marker byte written at index 4. For empty input the marker lands at index
            // 0.
            val suffix = Arrays.copyOfRange(input, (blockCount - 1) * 16, input.size)
            if (suffix.size >= 16) {
                throw IllegalArgumentException("x must be smaller than a block.")
            }
            val padded = Arrays.copyOf(suffix, 16)
            // -1 shl 7 truncated to a byte is 0x80, the single one bit placed directly after the
            // data; the rest of the block stays zero.
            padded[suffix.size] = (-1 shl 7).toByte()
            Bytes.xor(padded, tertiary as ByteArray)
        }
        // Chains all blocks except the last through the cipher, starting from an all-zero state.
        // For 2 blocks the loop runs once over bytes 0 to 15.
        var currentState = ByteArray(16)
        repeat(blockCount - 1) {
            currentState = cipher.doFinal(Bytes.xor(currentState, 0, input, it * 16, 16))
        }
        val finalBlock = Bytes.xor(prefixBlock, currentState)
        val encrypted = cipher.doFinal(finalBlock)
        // copyOf keeps the first outputLength bytes of the 16-byte result.
        return encrypted.copyOf(outputLength)
    }

    /**
     * Returns null when the attribute is absent or is not a resource reference (id 0). Otherwise
     * it loads through the shared DrawableManager while holding that manager's lock.
     */
    fun getCachedDrawable(resourceId: Int): Drawable? {
        val typedArray = secondary as TypedArray
        if (!typedArray.hasValue(resourceId)) {
            return null
        }
        val loadedResourceId = typedArray.getResourceId(resourceId, 0)
        if (loadedResourceId == 0) {
            return null
        }
        val cache = DrawableManager.getInstance()
        val context = primary as Context
        synchronized(cache) {
            return cache.manager.getDrawable(context, loadedResourceId, true)
        }
    }

    /**
     * Closes the BluetoothGatt passed in before marking the disconnect complete with the handle
     * and state holder.
     */
    override fun onSuccess(o: Any) {
        val gatt = o as BluetoothGatt
        gatt.close()
        val operation = tertiary as DisconnectOperation
        val emitter = primary as ObservableEmitter<*>
        val queueRelease = secondary as QueueReleaseInterface
        operation.finalizeDisconnection(emitter, queueRelease)
    }

    /**
     * Returns a new Cipher on each call; the kind 1 constructor keeps the one it gets in primary
     * for encrypt.
     */
    @Throws(java.security.NoSuchAlgorithmException::class, javax.crypto.NoSuchPaddingException::class)
    open
    fun createCipher(): Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

    /**
     * A transport failure is reported with status -1, the exception message and no retry delay.
     */
    override fun onFailure(call: Call, e: IOException) {
        BatchSender.finishRequest(
            primary as AtomicBoolean,
            secondary as BatchSender,
            tertiary as MultiHolder,
            -1,
            e.message,
            null
        )
    }

    /**
     * 16 bytes, the AES block size. encrypt uses it both for the IV length and for the offset
     * where the ciphertext starts in the output.
     */
    open
    fun getIvSize(): Int = 16

    /**
     * Prefers resolving the referenced resource through AppCompatResources. If the attribute is not a
     * reference, or that lookup returns null, it falls back to the TypedArray's own color list.
     */
    fun getColorStateList(resourceId: Int): ColorStateList? {
        val a_ = secondary as TypedArray
        if (a_.hasValue(resourceId)) {
            val loadedResourceId = a_.getResourceId(resourceId, 0)
            if (loadedResourceId != 0) {
                val b_ = primary as Context
                val c_ = AppCompatResources.getColorStateList(b_, loadedResourceId)
                if (c_ != null) {
                    return c_
                }
            }
        }
        return a_.getColorStateList(resourceId)
    }

    /**
     * Reads the StreamInput that sniffStream stores in tertiary; it is -1 before the first
     * sniffStream call.
     */
    fun getPosition(): Long = (tertiary as DefaultExtractorInput?)?.position ?: -1L

    /**
     * Loads a referenced drawable through AppCompatResources with the context in primary. A
     * non-reference value falls back to TypedArray.getDrawable.
     */
    fun getDrawable(resourceId: Int): Drawable? {
        val a_ = secondary as TypedArray
        if (a_.hasValue(resourceId)) {
            val b_ = a_.getResourceId(resourceId, 0)
            if (b_ != 0) {
                return AppCompatResources.getDrawable(primary as Context, b_)
            }
        }
        return a_.getDrawable(resourceId)
    }

    /**
     * The body is read before use {} closes the response; a read failure leaves rawBody null. On a
     * 2xx status, the compareAndSet on requestDone lets only the first finisher report. The
     * payload's own flag then ensures onUploaded is launched at most once for that payload, and
     * the method returns without calling finishRequest.
     */
    override fun onResponse(call: Call, response: Response) {
        val requestDone = primary as AtomicBoolean
        val sender = secondary as BatchSender
        val flightHolder = tertiary as MultiHolder
        val rawBody = runCatching { response.body?.string() }.getOrNull()
        response.use { resp ->
            if (resp.code in 200..299) {
                if (requestDone.compareAndSet(false, true)) {
                    // The status listener is given 200 whatever the exact 2xx code was, and any
                    // exception it throws is swallowed.
                    runCatching { sender.statusListener?.onStatusCode(200) }
                    val uploaded = flightHolder.primary as AtomicBoolean
                    if (uploaded.compareAndSet(false, true)) {
                        val uploader = flightHolder.secondary as QoeUploader
                        val flight = flightHolder.tertiary as Flight
                        uploader.scope.launch {
                            uploader.onUploaded(flight, rawBody)
                        }
                    }
                }
                return
            }
            val retryAfter = resp.header("Retry-After")
            val now = System.currentTimeMillis()
            // Retry-After is either a number of seconds or an HTTP date.
            val retryDelayMs = retryAfter?.let {
                val text = it.trim().takeIf { s -> s.isNotEmpty() }
                text?.let { s ->
                    val seconds = s.toLongOrNull()?.takeIf { it >= 0L }
                    if (seconds != null) {
                        (if (seconds > 9_223_372_036_854_775L) 9_223_372_036_854_775L else seconds) * 1000L
                    } else {
                        Headers.headersOf("Retry-After", s).getDate("Retry-After")?.let { date ->
                            val value = date.time - now
                            if (value >= 0L) value else 0L
                        }
                    }
                }
            }
            val code = resp.code
            // A blank body yields the HTTP reason phrase, and a body that is not JSON is used as
            // it is. For a JSON body, the message field is tried first, then the code field, then
            // the reason phrase.
            val errorMessage = if (rawBody == null || rawBody.isBlank()) {
                resp.message
            } else {
                val parsed = runCatching { JSONObject(rawBody) }.getOrNull()
                if (parsed == null) {
                    rawBody
                } else {
                    parsed.optString("message").takeIf { str -> str.isNotBlank() }
                        ?: parsed.optString("code").takeIf { str -> str.isNotBlank() }
                        ?: resp.message
                }
            }
            // Unlike the success path, this always hands the real status code, the error text and
            // the retry delay (possibly null) to finishRequest.
            BatchSender.finishRequest(requestDone, sender, flightHolder, code, errorMessage, retryDelayMs)
        }
    }

    /**
     * The kind 1 constructor uses this as the SharedPreferences key under which the wrapped AES
     * key is stored.
     */
    open
    fun getStorageKey(): String = "VGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK"

    open
    fun createIvSpec(iv: ByteArray): AlgorithmParameterSpec = IvParameterSpec(iv)

    /**
     * No hasValue check here, so a missing attribute returns null through the zero resource id.
     * The scratch TypedValue is created on the first call, kept in tertiary and reused afterwards.
     * A restricted context also yields null.
     */
    fun getFont(resourceId: Int, style: Int, font: FontCallback?): Typeface? {
        val typedArray = secondary as TypedArray
        val loadedResourceId = typedArray.getResourceId(resourceId, 0)
        if (loadedResourceId == 0) {
            return null
        }
        val cached = tertiary ?: TypedValue().also { tertiary = it }
        val context = primary as Context
        val font_ = cached as TypedValue
        if (context.isRestricted) {
            return null
        }
        return ResourcesCompat.getFont(context, loadedResourceId, font_, style, font)
    }

    /**
     * Copies the child's behaviours and current size into the shared Measure in secondary and runs
     * the flow's measure. It then writes the measured size and baseline back to the child. When an
     * axis has behaviour 3, a positive dimension ratio and a match default of 4, that axis is
     * passed as 1 instead.
     */
    fun applyLayoutParams(flowSize: Int, child: ConstraintWidget, flow: BasicMeasure.Measurer): Boolean {
        val measureOut = secondary as BasicMeasure.Measure
        val wrap = child.mListDimensionBehaviors
        val dimensionBehaviour = child.mResolvedMatchConstraintDefault
        measureOut.horizontalBehavior = wrap[0]
        measureOut.verticalBehavior = wrap[1]
        measureOut.horizontalDimension = child.getWidth()
        measureOut.verticalDimension = child.getHeight()
        measureOut.measuredNeedsSolverPass = false
        // The served ConstraintLayout keeps the strategy as a flag: any strategy other than 0
        // (self dimensions) measures with the given dimensions.
        measureOut.useCurrentDimensions = flowSize != 0
        val horizontalWrap = measureOut.horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
        val verticalWrap = measureOut.verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
        val hasHorizontalRatio = horizontalWrap && child.mDimensionRatio > 0.0f
        val hasVerticalRatio = verticalWrap && child.mDimensionRatio > 0.0f
        if (hasHorizontalRatio && dimensionBehaviour[0] == 4) {
            measureOut.horizontalBehavior = ConstraintWidget.DimensionBehaviour.FIXED
        }
        if (hasVerticalRatio && dimensionBehaviour[1] == 4) {
            measureOut.verticalBehavior = ConstraintWidget.DimensionBehaviour.FIXED
        }
        flow.measure(child, measureOut)
        child.setWidth(measureOut.measuredWidth)
        child.setHeight(measureOut.measuredHeight)
        child.setHasBaseline(measureOut.measuredHasBaseline)
        child.setBaselineDistance(measureOut.measuredBaseline)
        // Resets the strategy after measuring so the shared Measure does not carry this call's
        // value into the next use. The return value reports whether the measurer asked for a
        // solver pass.
        measureOut.useCurrentDimensions = false
        return measureOut.measuredNeedsSolverPass
    }

    /**
     * Call this once, after the attribute getters are finished. The getters read the TypedArray in
     * secondary and must not be used after it is recycled.
     */
    fun recycleAttributes() {
        (secondary as TypedArray).recycle()
    }

    override fun onSubscribe(handle: Disposable) {
    }

    /**
     * Unbinds any current context (no surface, no context), destroys the context, releases the
     * thread and terminates the display. The slots are then reset to the NO_DISPLAY and NO_CONTEXT
     * defaults, so a repeated call, such as from finalize, skips the EGL calls.
     */
    fun releaseEgl() {
        val eglCore = primary as EglCore
        val noDisplay = EglDefaults.NO_DISPLAY
        if (eglCore !== noDisplay) {
            val surface = EglDefaults.NO_SURFACE
            val config = EglDefaults.NO_CONTEXT
            val c1 = config.context
            EGL14.eglMakeCurrent(eglCore.display, surface.surface, surface.surface, c1)
            val d1 = primary as EglCore
            val e1 = secondary as EglContextHolder
            EGL14.eglDestroyContext(d1.display, e1.context)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate((primary as EglCore).display)
        }
        primary = noDisplay
        secondary = EglDefaults.NO_CONTEXT
        tertiary = null
    }

    /**
     * Kind 28 layout: primary is the Context, secondary the event store and tertiary the
     * scheduler config. The job id is an Adler32 checksum over the package name, the backend
     * name, the 4-byte priority code and the extras. The same upload context therefore always maps
     * to the same job id.
     */
    fun scheduleUpload(upload: TransportContext, attemptNumber: Int, inactivity: Boolean) {
        val settings = tertiary as SchedulerConfig
        val context = primary as Context
        val serviceComponent = ComponentName(context, JobInfoSchedulerService::class.java)
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val checksum = Adler32()
        checksum.update(context.packageName.toByteArray(Charset.forName("UTF-8")))
        val backendName = upload.backendName
        checksum.update(backendName.toByteArray(Charset.forName("UTF-8")))
        val priority = upload.priority
        checksum.update(ByteBuffer.allocate(4).putInt(PriorityMapping.toInt(priority)).array())
        val bytes = upload.extras
        if (bytes != null) {
            checksum.update(bytes)
        }
        val jobId = checksum.value.toInt()
        // Unless inactivity is set, an already pending job with this id and an attempt number at
        // least attemptNumber makes the call return. The loop stops at the first matching id, so a
        // lower attempt number lets scheduling go ahead.
        if (!inactivity) {
            val pendingJobs = jobScheduler.allPendingJobs.iterator()
            while (pendingJobs.hasNext()) {
                val pendingJob = pendingJobs.next()
                val pendingAttempt = pendingJob.extras.getInt("attemptNumber")
                if (pendingJob.id == jobId) {
                    if (pendingAttempt >= attemptNumber) {
                        Logging.d(
                            "JobInfoScheduler",
                            "Upload for context %s is already scheduled. Returning...",
                            upload
                        )
                        return
                    }
                    break
                }
            }
        }
        val cursor = (secondary as EventStore).getDatabase().rawQuery(
            "SELECT next_request_ms FROM transport_contexts WHERE backend_name = ? and priority = ?",
            arrayOf(backendName, PriorityMapping.toInt(priority).toString())
        )
        // Stays 0 when there is no row for this backend and priority. getScheduleDelay receives it as the
        // backend's next-call timestamp.
        var nextCallMs = 0L
        try {
            if (cursor.moveToNext()) {
                nextCallMs = cursor.getLong(0)
            }
        } finally {
            cursor.close()
        }
        val builder = JobInfo.Builder(jobId, serviceComponent)
        val delayMs = settings.getScheduleDelay(priority, nextCallMs, attemptNumber)
        builder.setMinimumLatency(delayMs)
        val flags = settings.getFlags(priority)
        // Every job needs some network.
        if (flags.contains(SchedulerConfig.Flag.NETWORK_UNMETERED)) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        }
        if (flags.contains(SchedulerConfig.Flag.DEVICE_CHARGING)) {
            builder.setRequiresCharging(true)
        }
        if (flags.contains(SchedulerConfig.Flag.DEVICE_IDLE)) {
            builder.setRequiresDeviceIdle(true)
        }
        // The bundle carries everything needed to rebuild the upload context when the job runs.
        // Extras are stored as Base64, because a PersistableBundle cannot hold a byte array.
        val jobExtras = PersistableBundle().apply {
            putInt("attemptNumber", attemptNumber)
            putString("backendName", backendName)
            putInt("priority", PriorityMapping.toInt(priority))
        }
        if (bytes != null) {
            jobExtras.putString("extras", Base64.encodeToString(bytes, Base64.DEFAULT))
        }
        builder.setExtras(jobExtras)
        if (Log.isLoggable("TRuntime.JobInfoScheduler", Log.DEBUG)) {
            Log.d("TRuntime.JobInfoScheduler", String.format(
                "Scheduling upload for context %s with jobId=%d in %dms(Backend next call timestamp %d). Attempt %d",
                upload, jobId, delayMs, nextCallMs, attemptNumber
            ))
        }
        // Scheduling with an id already in use replaces the pending job, which is how a retry with
        // a higher attempt number supersedes the old one.
        jobScheduler.schedule(builder.build())
    }

    /**
     * The widget's minimum sizes are cleared while the new width and height are set, then
     * restored, with negative values stored as 0. Afterwards, the root widget in tertiary gets
     * pass e1 and runs layout.
     */
    fun measureWidget(d1: Widget, e1: Int, f1: Int, g1: Int) {
        val marginLeft = d1.minWidth
        val marginRight = d1.minHeight
        d1.minWidth = 0
        d1.minHeight = 0
        d1.setWidth(f1)
        d1.setHeight(g1)
        d1.minWidth = if (marginLeft < 0) 0 else marginLeft
        d1.minHeight = if (marginRight < 0) 0 else marginRight
        val h1 = tertiary as Widget
        h1.pass = e1
        h1.layout()
    }

    /**
     * Setter for the required field checked in buildKey2; it rejects null at once.
     */
    fun setBackendName(b1: String?) {
        if (b1 == null) {
            throw NullPointerException("Null backendName")
        }
        primary = b1
    }

    /** [attachNetworkListener] as the QoE tracker's release names it (null detaches). */
    fun setTarget(listener: DispatchLambda?) = attachNetworkListener(listener)

    /**
     * 启动网络状态监听器
     */
    fun attachNetworkListener(listener: DispatchLambda?) {
        // The listener is stored before any check, so it is kept even when the method returns
        // early for a missing context or permission.
        tertiary = listener

        // 如果callback为null，取消注册监听器
        if (listener == null) {
            val cb = secondary as NetworkCallback?
            if (cb != null) {
                // Removes only the callback this holder registered, then clears it so a later
                // non-null listener registers a fresh one.
                NetworkStateManager.getInstance().listeners.remove(cb)
            }
            secondary = null
            return
        }

        val context = primary as Context? ?: return
        if (context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            return
        }

        val manager = NetworkStateManager.getInstance()

        // 确保NetworkStateManager已初始化
        synchronized(manager) {
            if (!manager.started) {
                manager.context = context.applicationContext
                manager.connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // 检查是否有网络状态权限
                val ctx = manager.context
                if (ctx == null ||
                    ctx.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                    WhipHelper.logWarn("NetworkStateManager",
                        "\uD83C\uDF10 Missing ACCESS_NETWORK_STATE; NetworkStateManager disabled")
                    manager.started = true
                    manager.registered = false
                } else {
                    // 注册网络回调（如果有权限）
                    val currentCtx = manager.context
                    if (currentCtx != null &&
                        currentCtx.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                        val nr = NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            .build()
                        val stateCallback = NetworkStateCallback(manager, 0)
                        manager.connectivityManager?.registerNetworkCallback(nr, stateCallback)
                    }

                    // 检查当前网络状态
                    manager.registered = isActiveNetworkValidated(manager.connectivityManager)
                    WhipHelper.logInfo("NetworkStateManager",
                        "\uD83C\uDF10 当前网络状态: ${if (manager.registered) "可用" else "不可用"}")

                    manager.started = true
                    WhipHelper.logInfo("NetworkStateManager", "\uD83C\uDF10 网络状态监听器初始化完成")
                }
            }
        }

        // 现在设置监听器
        if (secondary == null) {
            val networkCallback = NetworkCallback(this, 1)
            secondary = networkCallback
            manager.listeners.add(networkCallback)
        }
    }

    /**
     * True when the active network claims internet access and has passed the system connectivity
     * check; false without a connectivity manager, active network or capabilities.
     */
    private fun isActiveNetworkValidated(manager: ConnectivityManager?): Boolean {
        val cm = manager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Refills the reused list in primary with the children that have either behaviour equal to 3.
     * It then marks the container's graph dirty so it is rebuilt.
     */
    fun collectWrapTargets(container: ConstraintWidgetContainer) {
        @Suppress("UNCHECKED_CAST")
        val targets = primary as ArrayList<ConstraintWidget>
        targets.clear()
        val count = container.mChildren.size
        for (index in 0 until count) {
            val child = container.mChildren[index]
            val behaviours = child.mListDimensionBehaviors
            if (behaviours[0] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
                || behaviours[1] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                targets.add(child)
            }
        }
        container.invalidateGraph()
    }

    /**
     * tertiary holds a peeked line, so repeated calls do not consume input. Lines in the deque are
     * served before the reader and returned untrimmed. Reader lines are trimmed of spaces and
     * control characters, and blank ones are skipped. At end of input it returns false and
     * tertiary is null.
     */
    fun hasNextLine(): Boolean {
        val e_ = secondary as ArrayDeque<String>
        if (tertiary as String? == null) {
            if (!e_.isEmpty()) {
                val queued = e_.poll()!!
                tertiary = queued
                return true
            }
            var f_: String
            do {
                val line = (primary as BufferedReader).readLine()
                tertiary = line
                if (line == null) {
                    return false
                }
                f_ = line.trim { it <= ' ' }
                tertiary = f_
            } while (f_.isEmpty())
        }
        return true
    }

    /**
     * Wraps the reader in a new StreamInput on every call and stores it in tertiary for
     * getPosition. Once an extractor has been chosen and stored in secondary, later calls only
     * swap the input and return without calling init again.
     */
    fun sniffStream(h: DataReader, uri: Uri, map: Map<String, List<String>>, l1: Long, l2: Long, callback: ExtractorOutput) {
        val n_ = DefaultExtractorInput(h, l1, l2)
        tertiary = n_
        if (secondary as Extractor? != null) {
            return
        }
        val q_s = (primary as ExtractorsFactory).createExtractors(uri, map)
        val failures = ImmutableList.builderWithExpectedSize<SniffFailure>(q_s.size)
        // A single extractor is used without sniffing.
        if (q_s.size == 1) {
            secondary = q_s[0]
        } else {
            for (q_ in q_s) {
                val ok = try {
                    // On a match the peek offset is reset so the chosen extractor reads from the
                    // start. A failed sniff adds its failure details to the list.
                    if (q_.sniff(n_)) {
                        secondary = q_
                        n_.resetPeekPosition()
                        break
                    }
                    failures.addAll(q_.sniffFailureDetails)
                    // A failed sniff must not have moved the read position past the start offset
                    // l1, otherwise the next extractor would start mid-stream. checkState enforces
                    // this.
                    secondary != null || n_.position == l1
                } catch (e: EOFException) {
                    secondary != null || n_.position == l1
                } catch (e: Throwable) {
                    Assertions.checkState(secondary != null || n_.position == l1)
                    n_.resetPeekPosition()
                    throw e
                }
                Assertions.checkState(ok)
                n_.resetPeekPosition()
            }
            // When no extractor matches, the exception names every candidate and carries the
            // collected failure details.
            if (secondary == null) {
                val transform = Joiner.on(", ").join(
                    Lists.transform(ImmutableList.copyOf(q_s)) { it!!.underlyingImplementation.javaClass.simpleName }
                )
                throw UnrecognizedInputFormatException(
                    "None of the available extractors ($transform) could read the stream.",
                    uri,
                    failures.build()
                )
            }
        }
        (secondary as Extractor).init(callback)
    }

    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * General layout: a, b and c go into primary, secondary and tertiary as they are.
     */
    constructor(a: Any?, b: Any?, c: Any?, kind: Int) {
        this.kind = kind
        this.primary = a
        this.secondary = b
        this.tertiary = c
    }

    /**
     * Kind 23: primary is a plain lock object, secondary a single-thread executor and tertiary an
     * uncompleted future.
     */
    constructor(owner: CaptureOwner) {
        kind = 23
        primary = Any()
        secondary = Executors.newSingleThreadExecutor(NamedThreadFactory(16))
        tertiary = CompletableFuture<Any?>()
    }

    /**
     * Kind 1: tries to load the wrapped AES key from preferences and unwrap it with the provider.
     * If the key is missing or unwrapping throws, it generates a new 16-byte key. The new key is
     * wrapped with the public key of the certificate under the provider's alias and stored as
     * Base64, replacing any earlier value.
     */
    constructor(context: Context, keysetReaderProvider: RSACipher18Implementation) {
        kind = 1
        secondary = SecureRandom()
        val storageKey = getStorageKey()
        val sharedPreferences = context.getSharedPreferences("FlutterSecureKeyStorage", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        val encryptedAesKey = sharedPreferences.getString(storageKey, null)
        val cipher = createCipher()
        primary = cipher
        if (encryptedAesKey != null) {
            try {
                val decoded = Base64.decode(encryptedAesKey, Base64.DEFAULT)
                val aesKey = keysetReaderProvider.unwrap(decoded, "AES")
                tertiary = aesKey
                return
            } catch (e: Exception) {
            }
        }
        val aesKeyRaw = ByteArray(16)
        (secondary as SecureRandom).nextBytes(aesKeyRaw)
        val aesKey = SecretKeySpec(aesKeyRaw, "AES")
        tertiary = aesKey
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val nativeAlias = keysetReaderProvider.keyAlias
        // Creating a new key throws when no certificate or public key exists under the alias, so
        // construction fails instead of keeping an unstored key.
        val certificate = keyStore.getCertificate(nativeAlias)
            ?: throw Exception("No certificate found under alias: $nativeAlias")
        val keyStoreKey = certificate.publicKey ?: throw Exception("No key found under alias: $nativeAlias")
        val privateKeyCipher = keysetReaderProvider.getRSACipher()
        privateKeyCipher.init(Cipher.WRAP_MODE, keyStoreKey, keysetReaderProvider.getAlgorithmParameterSpec())
        val encoded = privateKeyCipher.wrap(aesKey)
        edit.putString(storageKey, Base64.encodeToString(encoded, Base64.DEFAULT))
        edit.apply()
    }

    /**
     * Kind 14, used by computeCmac. The key size is validated first, then the zero block is
     * encrypted and doubled to get the first subkey (secondary). Doubling that again gives the
     * second subkey (tertiary).
     */
    constructor(key: ByteArray) {
        kind = 14
        Validators.validateAesKeySize(key.size)
        val secretKeySpec = SecretKeySpec(key, "AES")
        primary = secretKeySpec
        if (!TinkFipsUtil.AlgorithmFipsCompatibility.ALGORITHM_NOT_FIPS.isCompatible()) {
            throw GeneralSecurityException("Can not use AES-CMAC in FIPS-mode.")
        }
        val cipher = EngineFactory.CIPHER.getInstance("AES/ECB/NoPadding")
        cipher.init(1, secretKeySpec)
        val nullBlock = ByteArray(16)
        val nulledCopy = cipher.doFinal(nullBlock)
        val subkey1 = AesUtil.dbl(nulledCopy)
        secondary = subkey1
        tertiary = AesUtil.dbl(subkey1)
    }

    constructor(b1: ExtractorsFactory) {
        kind = 24
        primary = b1
    }

    /**
     * Kind 4 attribute wrapper; obtainStyledAttributes builds it. The TypedArray getters above
     * read from it.
     */
    constructor(b1: Context, c1: TypedArray) {
        kind = 4
        primary = b1
        secondary = c1
    }

    /**
     * Kind 2: primary is the list refilled by collectWrapTargets, secondary the Measure reused by
     * applyLayoutParams and tertiary the root widget laid out by measureWidget.
     */
    constructor(d1: ConstraintWidgetContainer) {
        kind = 2
        primary = ArrayList<Any>()
        secondary = BasicMeasure.Measure()
        tertiary = d1
    }

    /**
     * Kind 26: the disconnect action, emitter handle and state holder that onSuccess and onError
     * pass to complete.
     */
    constructor(d1: DisconnectOperation, b1: ObservableEmitter<*>, c1: QueueReleaseInterface) {
        kind = 26
        tertiary = d1
        primary = b1
        secondary = c1
    }

    /**
     * Kind 6: the source sits in both primary and secondary so that getVideoSource and
     * setSourceActive both find it.
     */
    constructor(c1: VideoSource, d: RtcCallCore) {
        kind = 6
        secondary = c1
        tertiary = d
        primary = c1
    }

    /**
     * Kind 15: keeps only the application context, or null when none is given. getNetworkType then
     * returns UNKNOWN.
     */
    constructor(a1: Context?) {
        kind = 15
        primary = a1?.applicationContext
    }

    /**
     * Kind 3 line reader: queued lines in secondary are served before lines read from primary.
     */
    constructor(b1: ArrayDeque<String>, reader: BufferedReader) {
        kind = 3
        secondary = b1
        primary = reader
    }

    /**
     * Kind 5 capture forwarder; tertiary starts null, so no callback runs after a frame.
     */
    constructor(b1: CapturerObserver, d: FrameTap) {
        kind = 5
        primary = b1
        secondary = d
        tertiary = null
    }

    /**
     * Kind 5 with the frame callback as a plain function, as CapturerReplaceTask passes it.
     */
    constructor(b1: CapturerObserver, d: (Any?) -> Any?) : this(b1, FrameTap { frame -> d(frame) })

    /**
     * Consumes the line peeked by hasNextLine, clearing it so the next call reads a new one. It
     * throws NoSuchElementException at end of input.
     */
    fun nextLine(): String {
        if (!hasNextLine()) {
            throw NoSuchElementException()
        }
        val s_ = tertiary as String
        tertiary = null
        return s_
    }

    /**
     * Builds a new object from the providers in the slots, chosen by kind. Any kind not listed
     * falls to the last branch, so a holder of another layout fails there with a
     * ClassCastException.
     */
    override fun get(): Any? {
        return when (kind) {
            // Produces a kind 28 holder whose slot order (Context, EventStore, SchedulerConfig)
            // matches what scheduleUpload reads.
            25 -> MultiHolder(
                (primary as Provider<*>).get() as Context,
                (secondary as Provider<*>).get() as EventStore,
                (tertiary as Provider<*>).get() as SchedulerConfig,
                28
            )
            // Chooses the provider by SDK level: below 21 it uses primary, from 21 to 22
            // secondary, and from 23 on tertiary.
            11 -> {
                val sdk_ = Build.VERSION.SDK_INT
                if (sdk_ < 21) {
                    (primary as MultiHolder).get() as SdkCompat
                } else if (sdk_ < 23) {
                    (secondary as Provider<*>).get() as SdkCompat
                } else {
                    (tertiary as Provider<*>).get() as SdkCompat
                }
            }
            13 -> {
                // The event runtime with a wall clock and an uptime clock, its scheduler, uploader
                // and the provider of its start-up work.
                val wallClock = WallClock()
                val uptimeClock = UptimeClock()
                val scheduler = (primary as Provider<*>).get() as RuntimeConfig
                val uploader = (secondary as Provider<*>).get() as Uploader
                EventRuntime(wallClock, uptimeClock, scheduler, uploader, tertiary as Provider<*>)
            }
            27 -> {
                val mediaConfig = (primary as Provider<*>).get() as MediaConfig
                val bluetoothGatt = (secondary as Provider<*>).get() as BluetoothGatt
                val forwarders = (tertiary as Provider<*>).get() as ConnectionParams
                // Operation timeouts run on RxJava's computation scheduler.
                GattConnection(bluetoothGatt, mediaConfig, Schedulers.computation(), forwarders)
            }
            22 -> {
                val uuid = (primary as Provider<*>).get() as GattCallbackRelay
                val network = (secondary as Provider<*>).get() as BluetoothGatt
                val server = (tertiary as Provider<*>).get() as OperationTimeout
                GattOperationRunner(uuid, network, server)
            }
            21 -> {
                val callback = (primary as Provider<*>).get() as TaskFactory
                val binder = (secondary as LazyValue).get() as LazyProvider
                val executor = (tertiary as Provider<*>).get() as WorkScheduler
                ConnectionComponent(callback, binder, executor)
            }
            // The boolean picks which property provider is consulted: secondary when true,
            // tertiary when false.
            20 -> {
                val hasData = (primary as BooleanHolder).value as Boolean
                val error = secondary as Provider<*>
                val message = tertiary as Provider<*>
                if (hasData) error.get() as ObservableProperty else message.get() as ObservableProperty
            }
            else -> {
                val x = (primary as Provider<*>).get() as ConnectionStateRelay
                val s = (secondary as Provider<*>).get() as ConnectionSettings
                val f = (tertiary as Provider<*>).get() as SchedulingModule
                ConnectionOperation(x, s, f)
            }
        }
    }

    companion object {
        /**
         * Reads the styled attributes with no default style resource and wraps them in a kind 4
         * holder. The caller must call recycleAttributes when finished with it.
         */
        @JvmStatic
        fun obtainStyledAttributes(
            context: Context,
            set: AttributeSet?,
            attrs: IntArray,
            defStyleAttr: Int
        ): MultiHolder {
            return MultiHolder(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
        }
    }
}
