package com.signify.hue.flutterreactiveble

import android.os.Debug
import app.rtc3.CpuUsage
import app.rtc3.ElapsedCpuTimeFn
import app.rtc3.ElapsedRealtimeNanosFn
import app.rtc3.PerfSnapshot
import qoe.CallStatsTracker
import qoe.InteractiveQoeDeviceMetrics
import qoe.ReportType
import qoe.SamplePlan
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The program's own merged callback class that the minified build placed in this package. Each
 * [kind] reads [first], [second] and [third] under its own casts:
 * - 5: runs once per [AtomicBoolean] (first): samples the process CPU and memory, keeps the
 *   [PerfSnapshot] in the [AtomicReference] (second) and hands it to the function (third);
 * - 10: the completion of a relayed input producer; the caller's function (third) gets the result;
 * - 11: gets the device metrics of a QoE window and sends the window summary (with them and the
 *   call state) and the per-peer stats of the [SamplePlan] (first), while the [CallStatsTracker]
 *   (second) still tracks that session.
 * It is also run as a Runnable (kind 5 on the worker), with no argument.
 */
class d_2(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : (Any?) -> Any?, Runnable {

    override fun run() {
        invoke(null)
    }

    override fun invoke(arg: Any?): Any? {
        when (kind) {
            5 -> {
                val started = first as AtomicBoolean
                @Suppress("UNCHECKED_CAST")
                val result = second as AtomicReference<Any?>
                @Suppress("UNCHECKED_CAST")
                val callback = third as (Any?) -> Any?
                // A second run of the same task samples nothing and delivers nothing.
                if (!started.compareAndSet(false, true)) return Unit
                val snapshot = sample()
                result.set(snapshot)
                callback.invoke(snapshot)
            }
            10 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = third as (Any?) -> Any?
                callback.invoke(arg)
            }
            11 -> {
                val plan = first as SamplePlan
                val tracker = second as CallStatsTracker
                val callState = third as String
                val metrics = arg as InteractiveQoeDeviceMetrics
                // A plan of a session the tracker no longer reports to is dropped.
                val current = synchronized(tracker.lock) { tracker.listener === plan.session }
                if (!current) return Unit
                val summary = LinkedHashMap(plan.fields)
                summary["callState"] = callState
                metrics.appCpu?.let { summary["appCpu"] = it }
                metrics.memoryMb?.let { summary["memoryMb"] = it }
                plan.session.emit(summary)
                // Peer records carry peerUserId, which makes them PEER-scoped records.
                for (peer in plan.peerFields) {
                    plan.session.session.emit(ReportType.PERIOD_REPORT, fields = peer)
                }
            }
            else -> throw IllegalStateException("d_2: unknown kind $kind")
        }
        return Unit
    }

    companion object {
        private val sampleLock = Any()
        private var lastCpuMs = -1L
        private var lastRealtimeNs = 0L

        /**
         * Process CPU share of all cores since the previous sample (none on the first), and the
         * Java plus native heap in use, in whole megabytes.
         */
        fun sample(): PerfSnapshot {
            val nowNs = ElapsedRealtimeNanosFn.invoke() as Long
            val cpuMs = ElapsedCpuTimeFn.invoke() as Long
            val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
            val cpu = synchronized(sampleLock) {
                val previousCpuMs = lastCpuMs
                val previousNs = lastRealtimeNs
                lastCpuMs = cpuMs
                lastRealtimeNs = nowNs
                val wallNs = nowNs - previousNs
                if (previousCpuMs < 0L || wallNs <= 0L) {
                    null
                } else {
                    val percent = (cpuMs - previousCpuMs) * 1_000_000.0 * 100.0 / (wallNs.toDouble() * cores)
                    CpuUsage(nowNs, cores, percent.coerceIn(0.0, 100.0))
                }
            }
            val runtime = Runtime.getRuntime()
            val usedBytes = runtime.totalMemory() - runtime.freeMemory() + Debug.getNativeHeapAllocatedSize()
            return PerfSnapshot(cpu, usedBytes / (1024L * 1024L), nowNs)
        }
    }
}
