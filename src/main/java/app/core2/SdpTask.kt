package app.core2

/**
 * A job: what a DisposableJobNode belongs to and what a JobCancellationException names.
 */
interface SdpTask
