/*
 * Dispatches behaviour on an integer kind and on the runtime type of the wrapped target, so one
 * class serves as a provider, a RecyclerView fling and layout helper, a quality-metric classifier,
 * a header accumulator, a scheduler transformer and a BLE connect routine. Each method casts
 * target to the type it needs, so a method is usable only on an instance built with the matching
 * target; any other throws ClassCastException. Headers accumulate in a multimap kept on a
 * DispatcherHolder. The companion functions turn raw metric numbers into MetricDecision values and
 * pick the most severe one.
 */
package app.tagged

import android.content.Context
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.core.view.DifferentialMotionFlingTarget
import androidx.core.view.ViewConfigurationCompat
import androidx.recyclerview.widget.RecyclerView
import app.ble.ClientComponent
import app.ble.ClientSettings
import app.ble.ConnectionState
import app.ble.gatt.ConnectionHandler
import app.ble.internal.BleLog
import app.ble.mapping.TaggedMapper
import app.ble.operation.ConnectOperation
import app.ble.operation.OperationAction
import app.ble.util.ForwardingObserver
import app.ble.util.TaggedFunction
import app.collect.CollectChecks
import app.collect.EntryMap
import app.collect.ListBuilder
import app.collect.ValueBuilder
import app.config.ProcessorConfig
import app.files.SessionFileCopier
import app.inject.Provider2
import app.observe.ObserverFactory
import app.prefs.PreferenceStore
import app.rtc4.RtcCallCore
import app.rtc4.VideoSourceBridge
import app.rtsp.HeaderNames
import app.rx.Flow
import app.rx.Scheduler
import app.rx.Source
import app.rx.Stream
import app.rx.StreamSource
import app.rx.StreamTransformer
import app.rx.completable.CombinedSource
import app.rx.emitter.DeferredSource
import app.rx.flow.ArraySource
import app.rx.flow.MergedFlow
import app.rx.flow.SubscriberAdapter
import app.rx.stream.MappedStream
import app.rx.stream.ScheduledStream
import app.schedule.SchedulerHolder
import app.ui.list.BoundsCallback
import app.ui.util.DispatcherHolder
import app.webrtc.capture.FrameSource
import com.google.android.gms.common.internal.Preconditions
import disposers.CancelableHelper
import emitter.Emitter
import failures.Failures
import java.util.Objects
import javax.inject.Provider
import com.google.android.gms.internal.maps.zzag
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import qoe.MetricDecision
import qoe.MetricUnit
import qoe.Quality2
import qoe.QualityReason
import qoe.QoeQualityPolicy
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.abs

// [kind] selects the role this delegate plays; [target] holds the object it works on.
class TaggedDelegate(@JvmField var target: Any?, @JvmField var kind: Int) : TaggedHandler, ObserverFactory, OnCompleteListener<Any>, Provider<Any>, DifferentialMotionFlingTarget, BoundsCallback, Provider2, StreamTransformer {

    constructor(kind: Int) : this(null, kind)

    constructor(delegate: zzag) : this(delegate, 2) {
        Preconditions.checkNotNull(delegate)
    }

    constructor(context: Context) : this(SessionFileCopier(context), 1)

    constructor() : this(DispatcherHolder(4, false), 7)

    /**
     * Builds a header set with a User-Agent, a CSeq taken from the decimal form of cSeq, and a
     * Session header only when a session id is given; the headers go into the DispatcherHolder
     * created by the no-argument constructor.
     */
    constructor(userAgent: String, sessionId: String?, cSeq: Int) : this() {
        addHeader("User-Agent", userAgent)
        addHeader("CSeq", cSeq.toString())
        if (sessionId != null) {
            addHeader("Session", sessionId)
        }
    }

    constructor(policy: QoeQualityPolicy) : this(policy, 6)

    /** Told when a requested typeface has loaded (TaskDispatcher kind 3); none drops the typeface. */
    @JvmField
    var listener: Any? = null

    /**
     * Kind 5 returns a new ProcessorConfig with module and root copied from the ClientComponent;
     * every other kind first requires the wrapped provider to yield a ClientSettings, then returns
     * a fresh ConnectionHandler on each call.
     */
    override fun get(): Any = when (kind) {
        5 -> {
            val component = target as ClientComponent
            val config = ProcessorConfig()
            config.module = component.module
            config.root = component.root
            config
        }

        else -> {
            (target as Provider<*>).get() as ClientSettings
            ConnectionHandler()
        }
    }

    /**
     * Converts value into a percentage of total and grades it against the policy's freeze
     * thresholds; a negative, infinite or NaN value gives null, and a zero total produces an
     * infinite or NaN ratio that classifyMetric also turns into null. Example: value 3 with total
     * 60 gives 5.0 percent.
     */
    fun classifyPercent(value: Double?, total: Long, issue: QualityReason): MetricDecision? {
        if (value != null && abs(value) <= Double.MAX_VALUE && value >= 0.0) {
            val policy = target as QoeQualityPolicy
            return classifyMetric(
                (value * 100.0) / total, policy.freezeFairPct, policy.freezePoorPct, policy.freezeBadPct, issue, MetricUnit.PERCENT)
        }
        return null
    }

    /**
     * Chooses one of four stored indices by photo or video and front or back camera; an absent key
     * reads as 0.
     */
    fun getResolutionIndex(isPhoto: Boolean, isFront: Boolean): Int {
        val prefs = (target as PreferenceStore).preferences as android.content.SharedPreferences
        return if (isPhoto) {
            if (isFront) prefs.getInt("front_photo_resolution_index_3", 0) else prefs.getInt("back_photo_resolution_index_3", 0)
        } else {
            if (isFront) prefs.getInt("front_video_resolution_index_3", 0) else prefs.getInt("back_video_resolution_index_3", 0)
        }
    }

    override fun stopDifferentialMotionFling() = (target as RecyclerView).stopScroll()
    override fun startDifferentialMotionFling(velocity: Float): Boolean {
        val recyclerView = target as RecyclerView
        val layoutManager = recyclerView.layoutManager ?: return false
        var vx = 0
        var vy = 0
        // The vertical axis is checked first. With neither axis enabled, nothing is flung and the
        // scroll is not stopped.
        if (layoutManager.canScrollVertically()) {
            // The float velocity is truncated toward zero, so a velocity of 0.7 becomes 0 and the
            // call returns false without flinging.
            vy = velocity.toInt()
        } else if (layoutManager.canScrollHorizontally()) {
            vx = velocity.toInt()
        }
        if (vx == 0 && vy == 0) {
            return false
        }
        // Any scroll already in progress is halted so the new fling starts from rest.
        recyclerView.stopScroll()
        return recyclerView.fling(vx, vy)
    }

    override fun getChildAt(i: Int): View = (target as RecyclerView.LayoutManager).getChildAt(i)!!
    override fun getItemCount(): Int = (target as RecyclerView.LayoutManager).paddingLeft
    override fun getRemainingSpace(): Int {
        val layoutManager = target as RecyclerView.LayoutManager
        // Gives the x position where the content area ends, the width minus the right padding.
        return layoutManager.width - layoutManager.paddingRight
    }

    override fun getScaledScrollFactor(): Float {
        val recyclerView: RecyclerView = target as RecyclerView
        val layoutManager = recyclerView.layoutManager ?: return 0.0f
        val configuration = ViewConfiguration.get(recyclerView.context)
        // The sign is flipped, and the vertical axis wins when both are enabled.
        return if (layoutManager.canScrollVertically()) {
            -ViewConfigurationCompat.getScaledVerticalScrollFactor(configuration, recyclerView.context)
        } else if (layoutManager.canScrollHorizontally()) {
            -ViewConfigurationCompat.getScaledHorizontalScrollFactor(configuration, recyclerView.context)
        } else {
            0.0f
        }
    }

    /**
     * Each call wraps the same RtcCallCore in a new bridge.
     */
    override fun createObserver(): FrameSource = VideoSourceBridge(target as RtcCallCore)
    /**
     * Counts down whether the task succeeded or failed, so a thread waiting on the latch is
     * released in both cases.
     */
    override fun onComplete(task: Task<Any>) {
        (target as CountDownLatch).countDown()
    }

    /**
     * Subscribes to the merged connection stream before announcing CONNECTING and before calling
     * connectGatt, so state changes and errors the GATT callback reports during connection already
     * have an observer. The merge combines the deferred connect action with the state stream and
     * the error relay.
     */
    fun connect(emitter: Emitter) {
        val operation = target as ConnectOperation
        val action = OperationAction(operation, 1)
        val deferred = DeferredSource(action, 3)
        val hub = operation.gattCallback
        // A zero delay still moves state emissions onto the hub's scheduler.
        val delayed = hub.stateStream.delay(0L, TimeUnit.SECONDS, hub.scheduler)
        val mapper = TaggedMapper(16)
        val mapped = MappedStream(delayed, mapper, 2)
        val sources = arrayOf<Source>(CombinedSource(2, deferred, mapped), hub.errors.relay.publisher())
        val array = ArraySource(sources, 0)
        val merged: Flow = MergedFlow(array, Flow.bufferSize)
        val observer = ForwardingObserver(emitter, 0)
        try {
            // A NullPointerException passes through unchanged; any other non-fatal throwable is
            // wrapped as the cause of a new NullPointerException.
            merged.subscribeActual(SubscriberAdapter(observer))
        } catch (e: NullPointerException) {
            throw e
        } catch (e: Throwable) {
            Failures.throwIfFatal(e)
            val failure = NullPointerException("subscribeActual failed")
            failure.initCause(e)
            throw failure
        }
        CancelableHelper.setOn(emitter, observer)
        operation.stateRelay.consumer.accept(ConnectionState.CONNECTING)
        val contextHolder = operation.contextHolder
        val device = operation.device
        val autoConnect = operation.autoConnect
        val gattCallback = hub.callback
        BleLog.debug("Connecting without reflection")
        // transport 2 = LE
        val gatt = device.connectGatt(contextHolder.context, autoConnect, gattCallback, 2)
        val reference = operation.gattHolder.reference
        // Stores the new GATT only if the reference is empty; the loop ends once the swap succeeds
        // or another non-null GATT is already present.
        while (!reference.compareAndSet(null, gatt) && reference.get() == null) {
        }
    }

    override fun scheduleOn(mainScheduler: Stream): StreamSource {
        val unit: TimeUnit = TimeUnit.SECONDS
        val scheduler = (target as SchedulerHolder).scheduler as Scheduler
        Objects.requireNonNull(unit, "unit is null")
        Objects.requireNonNull(scheduler, "scheduler is null")
        // The stream is scheduled on the holder's scheduler and then passed through
        // TaggedFunction(10); the unit is checked for null but not otherwise used.
        return ScheduledStream(mainScheduler, scheduler).transform(TaggedFunction(10))
    }

    override fun getViewEnd(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as RecyclerView.LayoutParams
        // The child's decorated right edge plus its right margin gives the outer end of the view.
        return (target as RecyclerView.LayoutManager).getDecoratedRight(view) + layoutParams.rightMargin
    }

    override fun getLeftMarginOffset(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as RecyclerView.LayoutParams
        // Example: a decorated left of 20 and a left margin of 8 give 12, the start of the view's
        // margin box.
        return (target as RecyclerView.LayoutManager).getDecoratedLeft(view) - layoutParams.leftMargin
    }

    fun addHeader(key: String, value: String) {
        val holder = target as DispatcherHolder
        // Trimming drops every character at or below a space, including control characters, and
        // the name is normalised so differently cased spellings map to one key.
        val name = HeaderNames.toStandardName(key.trim { it <= ' ' })
        val trimmedValue = value.trim { it <= ' ' }
        CollectChecks.checkEntryNotNull(name, trimmedValue)
        // The map is created lazily on first use and kept on the holder, so every header added
        // later shares it.
        var entries = holder.target as EntryMap?
        if (entries == null) {
            entries = EntryMap.create()
            holder.target = entries
        }
        var values = entries.get(name) as ValueBuilder?
        if (values == null) {
            CollectChecks.checkNonnegative(4, "expectedSize")
            // Each new name gets a list with room for four values; repeated names append further
            // values in insertion order.
            values = ListBuilder(4)
            var current = holder.target as EntryMap?
            if (current == null) {
                current = EntryMap.create()
                holder.target = current
            }
            current.put(name, values)
        }

        values.add(trimmedValue)
    }

    fun addHeaders(headerLines: List<String?>) {
        for (i in headerLines.indices) {
            val line = headerLines[i] as String
            // The limit of 2 splits only at the first colon and eats one optional whitespace
            // character, so "Session: 12:34" yields name "Session" and value "12:34". Lines
            // without a colon are skipped, and a null line throws at the cast.
            val parts = Pattern.compile(":\\s?").split(line, 2)
            if (parts.size == 2) {
                addHeader(parts[0], parts[1])
            }
        }
    }

    companion object {
        @JvmStatic
        fun classifyMetric(
            value: Double?, fairAt: Double, poorAt: Double,
            badAt: Double, issue: QualityReason, unit: MetricUnit,
        ): MetricDecision? {
            // Negative, infinite and NaN values give null, because each of them fails one of the
            // two comparisons.
            if (value == null || !(abs(value) <= Double.MAX_VALUE && value >= 0.0)) {
                return null
            } else {
                val value1 = value.toDouble()
                // Thresholds are tested from the most severe down and are inclusive. With fair 2,
                // poor 5 and bad 10, the value 5.0 is POOR, and 1.9 is GOOD.
                val quality = if (value1 >= badAt) Quality2.BAD else (if (value1 >= poorAt) Quality2.POOR else (if (value1 >= fairAt) Quality2.FAIR else Quality2.GOOD))
                var reason: QualityReason = issue
                if (quality == Quality2.GOOD) {
                    reason = QualityReason.OK
                }

                // Records the threshold that was reached, or 0.0 for GOOD, where no threshold was
                // crossed.
                val threshold: Double = when (quality) {
                    Quality2.BAD -> badAt
                    Quality2.POOR -> poorAt
                    Quality2.FAIR -> fairAt
                    Quality2.GOOD -> 0.0
                }

                // The true flag marks the metric as measured, while unavailable builds decisions
                // with false and null fields.
                return MetricDecision(quality, reason, true, value1, threshold, unit)
            }
        }

        @JvmStatic
        fun finiteNonNegative(key: String, values: LinkedHashMap<*, *>): Double? {
            var number: Number? = null
            val raw = values[key]
            // Only Number entries count; a missing key or a value of another type gives null.
            if (raw is Number) {
                number = raw
            }

            if (number != null) {
                val doubleValue = number.toDouble()
                // NaN fails the abs comparison, so NaN, infinities and negatives all return null.
                if (abs(doubleValue) <= Double.MAX_VALUE && doubleValue >= 0.0) {
                    return doubleValue
                }
            }
            return null
        }

        @JvmStatic
        fun unavailable(issue: QualityReason): MetricDecision =
            MetricDecision(null, issue, false, null, null, null)

        @JvmStatic
        fun worstResult(results: ArrayList<MetricDecision>): MetricDecision {
            if (results.isEmpty()) {
                return unavailable(QualityReason.INSUFFICIENT_METRICS)
            } else {
                val iterator = results.iterator()
                if (!iterator.hasNext()) {
                    throw NoSuchElementException()
                }
                var worst = iterator.next()
                while (iterator.hasNext()) {
                    val candidate = iterator.next()
                    // A decision with null quality ranks as -1, below every enum ordinal, so it is
                    // chosen only when no decision has a quality.
                    val worstRank = worst.quality?.ordinal ?: -1
                    val candidateRank = candidate.quality?.ordinal ?: -1
                    var order = compareValues(worstRank, candidateRank)
                    if (order == 0) {
                        order = compareValues(worst.reason.priority, candidate.reason.priority)
                    }

                    // The candidate replaces the current choice only when its quality ordinal is
                    // higher, or equal with a higher reason priority; on a full tie the earlier
                    // decision is kept.
                    if (order < 0) {
                        worst = candidate
                    }
                }

                return worst
            }
        }
    }
}
