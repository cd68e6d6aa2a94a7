package app.rtc3

/**
 * The outcome of one WHEP slot bind POST: a 2xx answer names the slot source (LIVE, PENDING or,
 * without a known header, UNKNOWN); 400/404 is UNSUPPORTED, 401/403 AUTH_FAILED and any other
 * status RETRY.
 */
enum class FailureKind {
    LIVE,
    PENDING,
    UNKNOWN,
    UNSUPPORTED,
    AUTH_FAILED,
    RETRY,
}
