/*
 * Serves as one shared object behind many small factory, callback and helper interfaces for media,
 * codec, audio, loading and camera code, and many of its answers are fixed constants or thrown
 * exceptions. Its companion holds a lazily created singleton and static helpers for MIME lookup,
 * allocator sizing and codec creation. createAdapter builds on createCodec to create, configure
 * and start a MediaCodec from a seven-field record. The camera methods read the controller from
 * PresentationState.callScreen on each call and return early, or return an empty result, when no
 * call screen, controller or camera is present.
 */
package app.media5

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.util.Size
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.AspectRatio
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import app.anim.AnimationKeyframe
import app.anim.KeyframeSource
import app.audio.ChannelRemixer
import app.call.ui.PresentationState
import app.channel2.CameraHostApiRef
import app.channel2.CameraResolutionResult
import app.channel2.CameraSize
import app.channel2.ResolutionFallback
import app.channel2.SetResolutionRequest
import app.channel2.ViewKind
import app.codec.CodecAdapter
import app.codec.CodecAdapterFactory
import app.codec.CodecInfo
import app.codec.CodecListener
import app.codec.SynchronousCodecAdapter
import app.component.CameraComponent
import app.component.MediaComponent
import app.component.Resettable
import app.concurrent.ArrayBoundedQueue
import app.concurrent.BoundedQueue
import app.concurrent.BoundedQueueFactory
import app.contacts.ContactDatabase
import app.extract.SeekIndex
import app.extract.TrackOutputSink
import app.extract.TrackSink
import app.fido.TaskCompletionCallback
import app.load.Loadable
import app.media.TrackFormat
import app.stream.ResolveResult
import app.subtitle.CueParser
import app.subtitle.CueParserFactory
import app.support.SevenFieldRecord
import app.time.ElapsedClock
import app.util.MathUtils
import app.util.ResourceLookup
import app.util.VersionPolicy
import app.util.coroutines.MathUtil
import app.view.ScrollFeedbackListener
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.internal.fido.zzt
import com.google.android.gms.internal.fido.zzw
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.IOException
import java.nio.ShortBuffer
import kotlin.math.min

// 複数のコールバックインターフェースを実装する共有シングルトン
class CameraMediaManager :
    KeyframeSource,
    MediaComponent,
    CameraComponent,
    ElapsedClock,
    CueParserFactory,
    VersionPolicy,
    TrackOutputSink,
    BoundedQueueFactory,
    ScrollFeedbackListener,
    RemoteCall<Any, Any>,
    Loadable,
    ChannelRemixer,
    CameraHostApiRef,
    Resettable,
    CodecAdapterFactory
{
    companion object {
        /**
         * Volatile so that a thread seeing a non-null value in the unlocked check in getInstance
         * also sees the fully constructed object.
         */
        @Volatile
        @JvmField
        var INSTANCE: CameraMediaManager? = null

        // ファイル種別から MIME タイプを返す
        @JvmStatic
        fun mimeTypeFor(type: String): String? {
            // Matching is exact, so unknown or differently cased types give null; "dir" and
            // "media" map to bare strings rather than type/subtype patterns.
            return when (type) {
                "custom" -> "*/*"
                "any" -> "*/*"
                "dir" -> "dir"
                "audio" -> "audio/*"
                "image" -> "image/*"
                "media" -> "media"
                "video" -> "video/*"
                else -> null
            }
        }

        // サイズを 4096〜1048576 の範囲に収めて生成する
        @JvmStatic
        fun createAllocator(size: Int): SizedAllocator {
            // For example size 1000 becomes 4096, size 2000000 becomes 1048576, and 65536 stays
            // unchanged.
            val clamped = min(1048576, Math.max(4096, size))
            return SizedAllocator(DefaultAllocator(), clamped)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createCodec(configuration: SevenFieldRecord): MediaCodec {
            // The first field must hold a CodecInfo, otherwise the cast throws ClassCastException
            // before any codec exists.
            val name = (configuration.first as CodecInfo).name
            Trace.beginSection("createCodec:$name")
            val codec = MediaCodec.createByCodecName(name)
            Trace.endSection()
            return codec
        }

        /// シングルトンインスタンス
        @JvmStatic
        fun getInstance(): CameraMediaManager {
            // Double-checked locking: the unlocked check avoids taking the class monitor once the
            // instance exists, and the second check inside the lock stops two racing threads from
            // each constructing one.
            if (INSTANCE == null) {
                synchronized(CameraMediaManager::class.java) {
                    if (null == INSTANCE) {
                        INSTANCE = CameraMediaManager()
                    }
                }
            }
            return INSTANCE!!
        }
    }

    override fun createTrack(id: Int, type: Int): TrackSink {
        throw UnsupportedOperationException()
    }

    override fun isValueChanged(progress: Float): Boolean {
        throw IllegalStateException("not implemented")
    }

    // Casts both arguments to the Play services client and task source types, which throws
    // ClassCastException for other types, then hands the client's service a callback that wraps
    // the task source.
    override fun accept(client: Any, result: Any) {
        val gmsClient = client as zzt
        val source = result as TaskCompletionSource<*>
        val callback = TaskCompletionCallback(source)
        (gmsClient.service as zzw).zze(callback)
    }

    // The record's fields are read by position: first is the CodecInfo, second the MediaFormat,
    // fourth the output Surface, fifth the MediaCrypto and sixth the CodecListener; the third and
    // seventh are not read here.
    @Throws(IOException::class)
    override fun createAdapter(configuration: SevenFieldRecord): CodecAdapter {
        // Declared outside the try so the catch blocks can release a codec that was created but
        // then failed to configure or start.
        var codec: MediaCodec? = null
        try {
            codec = createCodec(configuration)
            Trace.beginSection("configureCodec")
            val surface = configuration.fourth as Surface?
            // API 35 以降で Surface なしの構成に対応していればフラグ 8 (CONFIGURE_FLAG_DETACHED_SURFACE) を指定する
            val flags = if (surface == null && (configuration.first as CodecInfo).detachedSurfaceSupported &&
                Build.VERSION.SDK_INT >= 35
            ) 8 else 0
            codec.configure(configuration.second as MediaFormat?, surface, configuration.fifth as MediaCrypto?, flags)
            Trace.endSection()
            // start runs only after configure returned; if either throws, the codec is released
            // below and the same exception is rethrown to the caller.
            Trace.beginSection("startCodec")
            codec.start()
            Trace.endSection()
            // The returned adapter wraps the started codec together with the optional listener.
            return SynchronousCodecAdapter(codec, configuration.sixth as CodecListener?)
        } catch (e: IOException) {
            codec?.release()
            throw e
        } catch (e: RuntimeException) {
            codec?.release()
            throw e
        }
    }

    override fun elapsedRealtime(): Long =
        SystemClock.elapsedRealtime()

    // Each call creates a fresh ArrayBoundedQueue built with the argument 16, so callers do not
    // share a queue.
    override fun call(): BoundedQueue {
        return ArrayBoundedQueue(16)
    }

    override fun getCurrentKeyframe(): AnimationKeyframe {
        throw IllegalStateException("not implemented")
    }

    // Compares the module's local and remote version numbers; the remote lookup gets true only
    // when the local version is 0. Status is 0 when both are 0, -1 when local is at least remote,
    // and 1 when remote is newer, e.g. local 3 and remote 5 give 1, local 5 and remote 5 give -1.
    override fun selectModule(context: Context, moduleId: String, lookup: ResourceLookup): ResolveResult {
        val result = ResolveResult()
        // Local resolve
        val localVersion = lookup.localVersion(context, moduleId)
        result.localVersion = localVersion

        // Remote resolve
        val remoteVersion = if (result.localVersion != 0) {
            lookup.remoteVersion(context, moduleId, false)
        } else {
            lookup.remoteVersion(context, moduleId, true)
        }

        result.remoteVersion = remoteVersion

        // Both versions being 0 would otherwise fall into the local >= remote branch and give -1,
        // so this check has to come first.
        if ((result.localVersion == 0) && (remoteVersion == 0)) {
            result.status = 0
        } else {
            if (result.localVersion >= remoteVersion) {
                result.status = -1
            } else {
                result.status = 1
            }
        }

        return result
    }

    // No format is reported as supported, and create below throws for every format.
    override fun supportsFormat(format: TrackFormat): Boolean = false

    override fun create(format: TrackFormat): CueParser {
        throw IllegalStateException("This SubtitleParser.Factory doesn't support any formats.")
    }

    override fun isCachedValueEnabled(progress: Float): Boolean = false

    // Doubles the size because remix writes every input sample twice, e.g. 480 mono samples need
    // 960 output slots.
    override fun remixedSize(inputSize: Int): Int = inputSize * 2

    override fun isEmpty(): Boolean = true

    override fun startDelayProgress(): Float = 0f

    // モノラルのサンプルを複製してステレオにする
    override fun remix(input: ShortBuffer, output: ShortBuffer) {
        // Bounds the loop so output cannot overflow: with 100 input samples and room for 150
        // shorts, 75 samples are copied and the other 25 stay unread in the input.
        val minCount = min(input.remaining(), output.remaining() / 2)
        for (i in 0 until minCount) {
            val sample = input.get()
            output.put(sample)
            output.put(sample)
        }
    }

    override fun cueReplacementBehavior(format: TrackFormat): Int = 1

    // The outer lock makes the check and the later set one step, so two concurrent callers cannot
    // both record a load time; once loaded is true, later calls return at once.
    override fun load() {
        synchronized(LoadState.lock) {
            synchronized(LoadState.monitor) {
                if (LoadState.loaded) {
                    return
                }
            }

            var now = LoadState.now()

            synchronized(LoadState.monitor) {
                SystemClock.elapsedRealtime()
                LoadState.loadedAt = now
                LoadState.loaded = true
            }
        }
    }

    override fun endProgress(): Float = 1f

    override fun reset() {}

    /// スクロールリミット到達時のイベント
    override fun onScrollLimit(
        position: Int,
        scrollTotal: Int,
        viewPortHeight: Int,
        scrollEnabled: Boolean
    ) {
    }

    override fun onScrollProgress(
        inputDeviceId: Int,
        source: Int,
        axis: Int,
        deltaInPixels: Int
    ) {
    }

    // Builds the shared contact database from the application context, so it does not hold on to
    // an activity; the check is repeated under this object's monitor so concurrent first calls
    // through this method create only one instance.
    fun getContactsDatabase(context: Context): ContactDatabase {
        var inst = ContactDatabase.instance
        if (inst == null) {
            synchronized(this) {
                inst = ContactDatabase.instance
                if (inst == null) {
                    ContactDatabase.instance =
                        ContactDatabase(
                            context.applicationContext,
                            "rtc_sdk_contacts.db",
                            null,
                            1
                        )
                    inst = ContactDatabase.instance
                }
            }
        }

        return inst as ContactDatabase
    }

    override fun setSeekMap(seekIndex: SeekIndex) {
        throw UnsupportedOperationException()
    }

    // CallScreenController 経由でカメラの露出を変更する
    override fun setExposureFraction(fraction: Double) {
        val controller = PresentationState.callScreen?.cameraController
        val cam = controller?.camera ?: return
        val info = cam.cameraInfo
        val range = info.exposureState.exposureCompensationRange
        val f = MathUtils.clamp(fraction, -1.0, 1.0)

        // Positive fractions scale the upper bound and negative ones the lower bound's magnitude:
        // with range -12..12, fraction -0.5 gives round(-12 * 0.5) = -6, and fraction 3 is first
        // clamped to 1 and gives 12.
        val index = if (f >= 0.0) {
            MathUtil.roundToInt(range.upper.toDouble() * f)
        } else {
            MathUtil.roundToInt(range.lower.toDouble() * (-f))
        }

        // The final clamp keeps the rounded index inside the camera's range.
        cam.cameraControl.setExposureCompensationIndex(
            MathUtils.clampInt(index, range.lower.toInt(), range.upper.toInt())
        )
    }

    // CallScreenController 経由でカメラのフォーカスを変更する
    override fun focusAt(x: Double, y: Double) {
        val controller = PresentationState.callScreen?.cameraController
        val preview = controller?.previewView ?: return
        val cam = controller.camera ?: return
        val factory = preview.meteringPointFactory
        // x and y are fractions of the preview size, e.g. x 0.5 on a 1080-pixel-wide preview gives
        // 540, which the preview's metering point factory converts into a metering point.
        val point = factory.createPoint((x * preview.width).toFloat(), (y * preview.height).toFloat())
        cam.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
    }

    // CallScreenController 経由でカメラの解像度を変更する
    override fun buildCaptureConfig(request: SetResolutionRequest): CameraResolutionResult {
        // Without a controller it reports zero size, the requested ratio, no match and no
        // supported sizes, and it leaves the camera untouched.
        val controller = PresentationState.callScreen?.cameraController
            ?: return CameraResolutionResult(0L, 0L, request.ratio, false, emptyList<CameraSize>())
        val preferredHeight = request.preferredHeight
        val preferredWidth = request.preferredWidth

        val selectorBuilder = ResolutionSelector.Builder()
        selectorBuilder.setAspectRatioStrategy(
            when (request.ratio) {
                // Square requests use the 4:3 stream, and any other or null ratio, including 9:16,
                // asks for 16:9.
                ViewKind.R4X3, ViewKind.R1X1 ->
                    AspectRatioStrategy(AspectRatio.RATIO_4_3, AspectRatioStrategy.FALLBACK_RULE_AUTO)
                else ->
                    AspectRatioStrategy(AspectRatio.RATIO_16_9, AspectRatioStrategy.FALLBACK_RULE_AUTO)
            },
        )

        // A target size is set only when both preferred dimensions are present; otherwise the
        // selector chooses by aspect ratio alone.
        if (preferredWidth != null && preferredHeight != null) {
            // Any fallback value not listed here uses the closest-higher-then-lower rule.
            val fallbackStrategy = when (request.fallback) {
                ResolutionFallback.CLOSEST_HIGHER -> ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER
                ResolutionFallback.CLOSEST_LOWER -> ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER
                ResolutionFallback.NONE -> ResolutionStrategy.FALLBACK_RULE_NONE
                else -> ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
            }
            selectorBuilder.setResolutionStrategy(
                ResolutionStrategy(Size(preferredWidth.toInt(), preferredHeight.toInt()), fallbackStrategy),
            )
        }

        // The selector is stored on the controller first, and the camera is rebound only when
        // canBind allows it; the resolution read next comes from the controller after this step.
        controller.resolutionSelector = selectorBuilder.build()
        if (controller.canBind()) {
            controller.bindCamera()
        }

        var applied: Size? = controller.resolution
        // A null ratio is reported back as 16:9, the same ratio the strategy above chose for it.
        var ratio = request.ratio ?: ViewKind.R16X9
        var width = applied?.width?.toLong() ?: 0L
        var height = applied?.height?.toLong() ?: 0L
        // 要求した解像度がそのまま適用されたか
        val resolutionMatched = if (preferredWidth != null && preferredHeight != null) {
            // Width and height must match exactly, so a 1280x720 request that ends up as 1280x960
            // gives false; without a preferred size the result is true.
            applied != null && applied.width == preferredWidth.toInt() && applied.height == preferredHeight.toInt()
        } else true

        // The width-to-height quotient for each of the four ratios, used to filter the supported
        // sizes below.
        val targetRatio = when (ratio) {
            ViewKind.R16X9 -> 16.0 / 9
            ViewKind.R4X3 -> 4.0 / 3
            ViewKind.R1X1 -> 1.0
            ViewKind.R9X16 -> 9.0 / 16
        }

        // Keeps SurfaceTexture output sizes whose aspect ratio is within 3% of the target and
        // sorts them by pixel count, smallest first. For 16:9 (about 1.778) the tolerance is about
        // 0.053, so 1920x1080 passes and 1280x960 (1.333) does not; a missing camera or
        // configuration map gives an empty list.
        val supportedSizes = controller.camera?.cameraInfo
            ?.let { Camera2CameraInfo.from(it).getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) }
            ?.getOutputSizes(SurfaceTexture::class.java)
            ?.toList()
            ?.filter { size ->
                Math.abs(size.width.toDouble() / size.height - targetRatio) < 0.03 * targetRatio
            }
            ?.sortedWith(Comparator<Size> { lhs, rhs -> lhs.width * lhs.height - rhs.width * rhs.height })
            ?.map { CameraSize(it.width.toLong(), it.height.toLong()) }
            ?: emptyList()

        // Width and height are 0 when the controller has no resolution.
        return CameraResolutionResult(width, height, ratio, resolutionMatched, supportedSizes)
    }

    override fun endTracks() {
        throw UnsupportedOperationException()
    }
}
