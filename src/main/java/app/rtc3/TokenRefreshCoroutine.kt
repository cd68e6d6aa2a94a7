/*
 * Runs one of two jobs behind a shared suspend entry point, chosen by clazz, and casts instance
 * and sessionId to the types that branch needs. Branch 1 signs a new token for the user id, stores
 * it on the core and its signaling channel, and re-authenticates. Any failure there is reported as
 * a recoverable TOKEN error plus a warning, not thrown. Branch 0 emits a Failed connection state
 * for a WHIP session.
 */
package app.rtc3

import app.rtc4.InteractiveFailureContext
import app.rtc4.RtcCallCore
import java.io.Serializable
import kotlin.jvm.internal.Ref

// clazz=1：刷新 RTC token；clazz=0：WHIP 发布地址为空时上报失败状态。
suspend fun runTokenRefresh(
    clazz: Int,
    instance: Any,
    sessionId: Serializable,
    refreshInSec: Long
) {
    // A clazz other than 0 or 1 does nothing. A mismatched instance or sessionId type throws
    // ClassCastException before any try block.
    when (clazz) {
        1 -> {
            // RTC 顶级 token 刷新
            val core = instance as RtcCallCore
            val targetUserId = sessionId as String
            try {
                val newAuthToken = core.signToken(targetUserId)
                core.sessionToken = newAuthToken.token
                core.tokenExpiresAt = newAuthToken.expiresAtSec
                // If signaling is null, only the core keeps the new token, and authenticate is
                // skipped.
                core.signaling?.authToken = core.sessionToken
                core.signaling?.tokenExpiresAtSec = core.tokenExpiresAt
                core.signaling?.authenticate(newAuthToken.token)
                WhipHelper.logVerbose("RtcCallCore", "Token refreshed, expiresAt=${newAuthToken.expiresAtSec}, remaining=$refreshInSec")
            } catch (e: Throwable) {
                WhipHelper.logWarnWithThrowable("RtcCallCore", "Refresh token failed", e)
                core.emitError(
                    InteractiveFailureContext(
                        errorCode = "AUTH_REFRESH_REQUIRED",
                        phase = "TOKEN_REFRESH",
                        recoverable = true,
                        failureScope = "TOKEN",
                        endsSession = false,
                        nativeErrorDomain = "JAVA_EXCEPTION",
                        transportDetailCode = "TOKEN_REFRESH_FAILED",
                        classificationSource = "JAVA",
                        nativeErrorName = e.javaClass.simpleName
                    )
                )
                core.postWarning("刷新 token 失败: ${e.message}")
            } finally {
                // Reset in finally, so the flag clears after success and after failure alike.
                core.tokenRefreshStarted = false
            }
        }
        0 -> {
            // WHIP 发布地址为空
            val callback = instance as WhipClient
            // The session id arrives boxed in a Ref.LongRef. refreshInSec is passed through
            // unchanged as emitStateForSession's second argument.
            val session = (sessionId as Ref.LongRef).element
            callback.emitStateForSession(
                session,
                refreshInSec,
                ConnectionState.Failed,
                "WHIP 发布地址为空",
                mapOf("protocol" to "whip")
            )
        }
    }
}
