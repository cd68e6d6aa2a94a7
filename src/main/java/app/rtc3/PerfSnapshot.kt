/*
 * Holds one sample of CPU usage and memory in megabytes with its sampling time; any of these may
 * be null.
 */
package app.rtc3

data class PerfSnapshot(
    val cpu: CpuUsage?,
    val memoryMb: Long?,
    val memorySampledAtNs: Long?
) {
    override fun toString(): String =
        "Snapshot(cpu=$cpu, memoryMb=$memoryMb, memorySampledAtNs=$memorySampledAtNs)"
}
