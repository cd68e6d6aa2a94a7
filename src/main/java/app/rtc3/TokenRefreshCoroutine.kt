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
    // clazz decides how instance and sessionId are cast. Any other value does nothing.
    when (clazz) {
        1 -> {
            // RTC 顶级 token 刷新
            val core = instance as RtcCallCore
            // These casts sit outside the try, so a type mismatch propagates instead of being
            // reported as a refresh failure.
            val targetUserId = sessionId as String
            try {
                val newAuthToken = core.createAuthToken(targetUserId)
                // The core fields are written first because signaling is then given core.userId
                // and core.tokenExpiresAt.
                core.userId = newAuthToken.token
                core.tokenExpiresAt = newAuthToken.expiresAtSec
                core.signaling?.authToken = core.userId
                core.signaling?.tokenExpiresAtMillis = core.tokenExpiresAt
                // Without signaling, the token fields and authenticate call are skipped.
                core.signaling?.authenticate(newAuthToken.token)
                WhipHelper.logVerbose("RtcCallCore", "Token refreshed, expiresAt=${newAuthToken.expiresAtSec}, remaining=$refreshInSec")
            } catch (e: Throwable) {
                WhipHelper.logWarnWithThrowable("RtcCallCore", "Refresh token failed", e)
                // Any throwable is reported as a fatal, non-retryable token failure before the
                // error message.
                core.postEvent(
                    InteractiveFailureContext(
                        severity = "AUTH_REFRESH_REQUIRED",
                        phase = "TOKEN_REFRESH",
                        fatal = true,
                        category = "TOKEN",
                        canRetry = false,
                        nativeDomain = "JAVA_EXCEPTION",
                        nativeName = "TOKEN_REFRESH_FAILED",
                        classificationSource = "JAVA",
                        exceptionClass = e.javaClass.simpleName
                    )
                )
                core.notifyError("刷新 token 失败: ${e.message}")
            } finally {
                // publishPending is cleared on both success and failure.
                core.publishPending = false
            }
        }
        0 -> {
            // WHIP 发布地址为空
            val callback = instance as WhipClient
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
