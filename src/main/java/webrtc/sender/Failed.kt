/*
 * Wraps the Throwable from a failed sender update as a SenderResult.
 */
package webrtc.sender

data class Failed(val cause : Throwable) : SenderResult
