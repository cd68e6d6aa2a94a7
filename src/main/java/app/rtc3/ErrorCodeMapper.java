/*
 * Translates upper-case network error codes into short exception category names. A null code or
 * any code not listed yields null.
 */
package app.rtc3;

/**
 * 将错误码字符串映射为对应的异常类别代码，无对应项时返回 null。
 */
public abstract class ErrorCodeMapper {

    static {
        kotlin.collections.SetsKt.setOf(new String[]{"auth_failed", "auth_refresh_required", "token_expired", "token_invalid"});
    }

    public static final String mapErrorCode(String code) {
        if (code != null) {
            // Matching is exact and case-sensitive: "TIMEOUT" returns SOCKET_TIMEOUT while
            // "timeout" returns null.
            switch (code) {
                case "TIMEOUT":
                    return "SOCKET_TIMEOUT";

                case "NETWORK_ERROR":
                    return "IO";

                case "DNS_FAILED":
                    return "UNKNOWN_HOST";

                case "CONNECT_FAILED":
                    return "CONNECT";

                case "NETWORK_UNREACHABLE":
                    return "NO_ROUTE";

                case "PEER_CLOSED_DURING_READ":
                    return "EOF";

                default:
                    break;
            }
        }
        return null;
    }

}
