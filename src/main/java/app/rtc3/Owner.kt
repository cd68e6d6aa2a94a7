/*
 * Immutable record of one audio claimant: its mode lease, its priority and sequence, a speaker
 * default, and an optional route callback, usage counter and output-device query.
 */
package app.rtc3

import android.media.AudioDeviceInfo
import app.audio2.ModeLease
import app.audio2.UsageCounter

data class Owner(
    val policyLease: ModeLease,
    val tag: String,
    val logPrefix: String,
    val defaultToSpeaker: Boolean,
    val priority: Int,
    val sequence: Long,
    val onRouteChanged: ((Int) -> Unit)?,
    val control: UsageCounter?,
    val actualOutput: (() -> AudioDeviceInfo?)?
)
