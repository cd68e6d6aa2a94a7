/*
 * Carries the classification and diagnostic fields of one failure and turns them into log maps.
 * Both log methods pass key/value pairs to mergeNonNullEntries and return the LinkedHashMap it
 * builds. failureId and serverRequestId go through p1_2.o before they are logged. The companion
 * keeps a fixed set of auth-related error codes.
 */
package app.rtc4

import com.google.crypto.tink.shaded.protobuf.p1_2
import java.util.UUID
import transport.support.ConnectionSupport.Companion.mergeNonNullEntries

/**
 * Describes one failure. failureId defaults to a fresh random UUID, so instances stay distinct in
 * logs. endsReconnect defaults to endsSession, and a missing classification source to SDK_STATE
 * (the fallback ConnectionSupport.buildErrorInfo uses).
 */
data class InteractiveFailureContext internal constructor(
    val errorCode: String,
    val phase: String,
    val recoverable: Boolean,
    val failureScope: String,
    val endsSession: Boolean,
    val endsReconnect: Boolean = endsSession,
    val rootErrorCode: String? = null,
    val classificationSource: String = "SDK_STATE",
    val transportDetailCode: String? = null,
    val nativeErrorDomain: String? = null,
    val nativeErrorName: String? = null,
    val nativeCode: Int? = null,
    val httpStatus: Int? = null,
    val tokenExpiryDeltaSec: Int? = null,
    val reconnectAttempt: Int? = null,
    val windowRemainingMs: Long? = null,
    val peerUserId: String? = null,
    val failureId: String = UUID.randomUUID().toString(),
    val serverRequestId: String? = null
) {
    /**
     * The defaults log this instance's own values. Arguments change only the returned map:
     * toLogFields(reportedPhase = "RECONNECT") logs that phase, while the phase property keeps its
     * original value.
     */
    fun toLogFields(
        reportedErrorCode: String = errorCode,
        rootErrorCode: String? = this.rootErrorCode,
        reportedPhase: String = phase,
        reportedRecoverable: Boolean = recoverable
    ): LinkedHashMap<String, Any?> =
        mergeNonNullEntries(
            "errorCode" to reportedErrorCode,
            "rootErrorCode" to rootErrorCode,
            "phase" to reportedPhase,
            "recoverable" to reportedRecoverable,
            "failureScope" to failureScope,
            "classificationSource" to classificationSource,
            "transportDetailCode" to transportDetailCode,
            "nativeErrorDomain" to nativeErrorDomain,
            "nativeErrorName" to nativeErrorName,
            "nativeCode" to nativeCode,
            "httpStatus" to httpStatus,
            "tokenExpiryDeltaSec" to tokenExpiryDeltaSec,
            "reconnectAttempt" to reconnectAttempt,
            "windowRemainingMs" to windowRemainingMs,
            "peerUserId" to peerUserId,
            "failureId" to p1_2.o(failureId),
            "serverRequestId" to p1_2.o(serverRequestId)
        )

    /**
     * A six-pair variant that logs the phase under the key "errorPhase" instead of "phase". It
     * leaves out recoverable, the native and HTTP details, the timing fields and serverRequestId.
     */
    fun toCompactLogFields(
        reportedErrorCode: String = errorCode,
        rootErrorCode: String? = this.rootErrorCode,
        reportedPhase: String = phase
    ): LinkedHashMap<String, Any?> =
        mergeNonNullEntries(
            "errorCode" to reportedErrorCode,
            "rootErrorCode" to rootErrorCode,
            "errorPhase" to reportedPhase,
            "failureScope" to failureScope,
            "transportDetailCode" to transportDetailCode,
            "failureId" to p1_2.o(failureId)
        )

    companion object {
        // A setOf of five exact strings, so lookups are case-sensitive; "token_expired" is not a
        // member.
        internal val authErrorCodes = setOf(
            "AUTH_FAILED",
            "AUTH_REFRESH_REQUIRED",
            "TOKEN_EXPIRED",
            "TOKEN_INVALID",
            "URL_INVALID"
        )
    }
}
