/*
 * Pairs a video sender policy with a revision number, compared by value.
 */
package app.rtc3

import webrtc.sender.RtcVideoSenderPolicy

data class DesiredVideoSenderPolicy(val policy: RtcVideoSenderPolicy, val revision: Long)
