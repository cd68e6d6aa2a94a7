/*
 * Bundles several unrelated adapters behind one class. Its subtitle methods share one fixed set of
 * nine sample MIME types: isTextSubtitle tests membership, createDecoder builds the matching
 * media3 parser, and getCueType maps each type to 1 or 2, so a format accepted by the first is
 * also handled by the other two. create and close work as a pair, with close expecting the
 * executor that create returned. The companion holds stateless static helpers for RTC statistics,
 * percentages, TLS codes, style attributes, server-type lookup and line paths.
 */
package subtitle

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Path
import android.graphics.Rect
import com.umiteam.app.R
import calls.CallResult
import calls.CallableTask
import calls.DefaultCallResult
import androidx.core.util.Preconditions
import app.rtc3.MediaServerType
import decoding.StreamMapper
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.dvb.DvbParser
import factory.DecoderFactory
import androidx.media3.extractor.text.webvtt.Mp4WebvttParser
import androidx.media3.extractor.text.webvtt.WebvttParser
import layout.LayoutState
import layout.LayoutValidator
import androidx.media3.extractor.text.pgs.PgsParser
import androidx.media3.extractor.text.vobsub.VobsubParser
import model.SubtitleProvider
import model.ThreadFactories
import outcomes.Allowance
import outcomes.BasicResult
import outcomes.ResultKind
import outcomes.ResultParams
import probe.ProbeResult
import app.rtc4.RtcNetworkQualitySample
import results.Result
import results.ResultFactory
import sampling.SampleMapper
import com.google.android.material.shape.AbsoluteCornerSize
import app.shape.ShapeAppearanceModel
import app.util.MathUtils
import sources.ProbeTarget
import sources.SourceProber
import androidx.media3.extractor.text.subrip.SubripParser
import androidx.media3.extractor.text.ssa.SsaParser
import rtc.stats.RtcStatsSnapshot
import androidx.media3.common.Format
import com.google.android.material.resources.MaterialResources
import tasks.TaskFactory
import io.ktor.network.tls.TLSVersion
import androidx.media3.extractor.text.ttml.TtmlParser
import androidx.media3.extractor.text.tx3g.Tx3gParser
import java.nio.ShortBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MediaSupport :
    SubtitleProvider,
    ResultFactory,
    DecoderFactory,
    StreamMapper,
    SourceProber,
    SampleMapper,
    CallableTask,
    TaskFactory,
    Allowance,
    LayoutValidator {
    override fun reset() {
    }

    override fun update(state: LayoutState, restorePosition: Boolean) {
    }

    override fun isAllowed(state: LayoutState): Boolean = false

    /**
     * Each call builds a fresh DefaultCallResult rather than sharing one.
     */
    override fun call(): CallResult = DefaultCallResult()

    /**
     * The cast means an object not made by create fails with ClassCastException; shutdown refuses
     * new submissions but lets already queued tasks finish.
     */
    override fun close(task: Any) {
        (task as ExecutorService).shutdown()
    }

    /**
     * The cached pool starts threads on demand and reuses idle ones, and the factory names each
     * thread from the given pattern.
     */
    override fun create(): Any = Executors.newCachedThreadPool(ThreadFactories.named("grpc-okhttp-%d"))

    // The secondary source is only probed when the primary one reports nothing.
    override fun probeSource(
        context: Context,
        source: String,
        params: ProbeTarget
    ): ProbeResult {

        val result = ProbeResult()

        result.primary = params.probePrimary(context, source)
        if (result.primary != 0) {
            // A nonzero primary sets kind to -1 and returns before the secondary probe ever runs.
            result.kind = -1
            return result
        }

        // Reached only when primary is 0; if secondary is also 0, kind keeps whatever initial
        // value ProbeResult gives it.
        result.secondary = params.probeSecondary(context, source, true)
        if (result.secondary != 0) {
            result.kind = 1
        }

        return result
    }

    override fun isTextSubtitle(format: Format): Boolean {
        val mimeType = format.sampleMimeType
        // A null MIME type, or any type not listed here, yields false.
        return mimeType == "text/x-ssa" ||
            mimeType == "text/vtt" ||
            mimeType == "application/x-mp4-vtt" ||
            mimeType == "application/x-subrip" ||
            mimeType == "application/x-quicktime-tx3g" ||
            mimeType == "application/pgs" ||
            mimeType == "application/vobsub" ||
            mimeType == "application/dvbsubs" ||
            mimeType == "application/ttml+xml"
    }

    override fun createDecoder(format: Format): SubtitleParser {
        val mimeType = format.sampleMimeType
        val initData = format.initializationData
        // Only the SSA, tx3g, VobSub and DVB parsers receive the format's initialization data; a
        // null or unlisted MIME type falls to else and throws.
        return when (mimeType) {
            "text/vtt" -> WebvttParser()
            "text/x-ssa" -> SsaParser(initData)
            "application/x-mp4-vtt" -> Mp4WebvttParser()
            "application/x-subrip" -> SubripParser()
            "application/ttml+xml" -> TtmlParser()
            "application/x-quicktime-tx3g" -> Tx3gParser(initData)
            "application/pgs" -> PgsParser()
            "application/vobsub" -> VobsubParser(initData)
            "application/dvbsubs" -> DvbParser(initData)
            else -> throw IllegalArgumentException("Unsupported MIME type: $mimeType")
        }
    }

    override fun createEmptyResult(): Result = BasicResult(ResultKind.NONE, null)

    override fun identityInt(value: Int): Int = value

    override fun createWithParams(
        kind: ResultKind,
        params: ResultParams?,
    ): Result = BasicResult(kind, params)

    override fun copyShorts(
        source: ShortBuffer,
        target: ShortBuffer,
    ) {
        // Copies every remaining short of source and advances both buffer positions; throws
        // BufferOverflowException when target has less room than source has remaining.
        target.put(source)
    }

    /**
     * Type 1 covers vtt, ssa, subrip and ttml, and type 2 covers mp4-vtt, tx3g, pgs, vobsub and
     * dvbsubs; the listed types match createDecoder, so any other type throws here too.
     */
    override fun getCueType(format: Format): Int = when (format.sampleMimeType) {
        "text/vtt" -> 1
        "text/x-ssa" -> 1
        "application/x-mp4-vtt" -> 2
        "application/x-subrip" -> 1
        "application/x-quicktime-tx3g" -> 2
        "application/pgs" -> 2
        "application/vobsub" -> 2
        "application/dvbsubs" -> 2
        "application/ttml+xml" -> 1
        else -> throw IllegalArgumentException("Unsupported MIME type: ${format.sampleMimeType}")
    }

    override fun identityLong(value: Long): Long = value

    companion object {
        @JvmStatic
        fun buildRtcStats(stats: RtcStatsSnapshot): RtcNetworkQualitySample {
            val extras = stats.extras
            return RtcNetworkQualitySample(
                uplinkLostPackets = getNonNegativeLong("rtcUplinkLostPacketsDelta", extras),
                uplinkTotalPackets = getNonNegativeLong("rtcUplinkTotalPacketsDelta", extras),
                downlinkLostPackets = getNonNegativeLong("rtcDownlinkLostPacketsDelta", extras),
                downlinkResidualLostPackets = getNonNegativeLong("rtcDownlinkResidualLostPacketsDelta", extras),
                downlinkTotalPackets = getNonNegativeLong("rtcDownlinkTotalPacketsDelta", extras),
                rttMs = stats.rttMs,
                downlinkJitterMs = (extras["downlinkJitterMs"] as? Number)?.toDouble(),
                uplinkTargetBitrateBps = (extras["rtcUplinkTargetBitrateBps"] as? Number)?.toDouble(),
                uplinkMaxBitrateBps = (extras["rtcUplinkMaxBitrateBps"] as? Number)?.toDouble(),
                uplinkVideoBitrateKbps = stats.uplink.videoBitrateKbps,
                uplinkFeedbackPresent = extras["rtcUplinkFeedbackPresent"] as? Boolean ?: false,
                uplinkFeedbackUpdated = extras["rtcUplinkFeedbackUpdated"] as? Boolean ?: false,
                downlinkPacketsAdvanced = extras["rtcDownlinkPacketsAdvanced"] as? Boolean ?: false,
                downlinkVideoStalled = null,
            )
        }

        @JvmStatic
        fun getNonNegativeLong(key: String, map: Map<*, *>): Long? =
            (map[key] as? Number)?.toLong()?.takeIf { it >= 0L }

        // Returns -1.0 when the share cannot be computed.
        @JvmStatic
        fun percentage(part: Long?, total: Long?): Double {
            // A zero or negative total also returns -1.0, which avoids dividing by it.
            if (part == null || total == null || total <= 0) return -1.0
            // For example, 3 of 12 gives 25.0, 15 of 10 gives 150.0 clamped to 100.0, and a
            // negative part clamps to 0.0.
            return MathUtils.clamp(part * 100.0 / total, 0.0, 100.0)
        }

        @JvmStatic
        fun tlsVersionForCode(code: Int): TLSVersion {
            // Only four codes are accepted; anything else throws IllegalArgumentException.
            require(code in 768..771) { "Invalid TLS version code $code" }
            // The code is an offset into the enum's declaration order, so 768 selects the first
            // entry and 770 the third.
            return TLSVersion.entries[code - 768]
        }

        @JvmStatic
        fun fromStyleResource(context: Context, styleResId: Int): MediaSupport {
            // A styleResId of 0 throws IllegalArgumentException before any attribute is read.
            Preconditions.checkArgument(
                styleResId != 0,
                "Cannot create a CalendarItemStyle with a styleResId of 0"
            )
            val a: TypedArray =
                context.obtainStyledAttributes(styleResId, R.styleable.MaterialCalendarItem)
            // Margins come from attribute indexes 0 for left, 2 for top, 1 for right and 3 for
            // bottom, each defaulting to 0 when unset.
            val marginLeft =
                a.getDimensionPixelOffset(0, 0)
            val marginTop =
                a.getDimensionPixelOffset(2, 0)
            val marginRight =
                a.getDimensionPixelOffset(1, 0)
            val marginBottom =
                a.getDimensionPixelOffset(3, 0)
            val itemMargin = Rect(marginLeft, marginTop, marginRight, marginBottom)
            // Indexes 4 through 9 are read here while the array is still open, since it is
            // recycled right after.
            MaterialResources.getColorStateList(context, a, 4)
            MaterialResources.getColorStateList(context, a, 9)
            MaterialResources.getColorStateList(context, a, 7)
            a.getDimensionPixelSize(8, 0)
            ShapeAppearanceModel.create(
                context,
                a.getResourceId(5, 0),
                a.getResourceId(6, 0),
                AbsoluteCornerSize(0f),
            )
                .build()
            // A TypedArray must not be used after recycle, so every read has to come before this
            // line.
            a.recycle()
            val style = MediaSupport()
            // A negative margin throws IllegalArgumentException, so no style is returned in that
            // case.
            Preconditions.checkArgumentNonnegative(itemMargin.left)
            Preconditions.checkArgumentNonnegative(itemMargin.top)
            Preconditions.checkArgumentNonnegative(itemMargin.right)
            Preconditions.checkArgumentNonnegative(itemMargin.bottom)
            return style
        }

        @JvmStatic
        fun findByName(name: String): MediaServerType? =
            MediaServerType.entries.find { type -> type.value == name }

        @JvmStatic
        fun createLinePath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val linePath = Path()
            linePath.moveTo(startX, startY)
            linePath.lineTo(endX, endY)
            return linePath
        }
    }
}
