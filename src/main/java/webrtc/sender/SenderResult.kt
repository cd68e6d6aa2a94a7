package webrtc.sender

/**
 * Outcome of applying a video sender policy with RtcVideoSenderApplier.apply: applied, no
 * encoding to apply it to, refused by setParameters, or Failed with the caught throwable.
 */
sealed interface SenderResult

/** The policy was written to the sender. */
data object AppliedResult : SenderResult

/** The sender had no encoding, so nothing was applied. */
data object NoEncodingResult : SenderResult

/** The sender refused the new parameters. */
data object RejectedResult : SenderResult
