package app.rtc3

import java.util.concurrent.atomic.AtomicLong

/**
 * The rotated size of the last remote frame a WhepClient saw (width shl 32 or height, -1 before the
 * first frame of a playback) and the callback told when it changes (DispatchLambda kind 19).
 */
class ResolutionTracker(val lastSize: AtomicLong, val onResolutionChanged: (Any?, Any?) -> Any?)
