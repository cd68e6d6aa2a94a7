/*
 * A remote video on/off flag, with the reason given when it is off.
 */
package app.rtc4

data class RemoteVideoSignalState(
    @JvmField
    val enabled: Boolean,
    @JvmField
    val offReason: VideoOffReason,
)
