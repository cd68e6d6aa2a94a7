/*
 * Pairs an optional app CPU reading with an optional memory figure in megabytes.
 */
package qoe

data class InteractiveQoeDeviceMetrics(val appCpu: Double?, val memoryMb: Long?)
