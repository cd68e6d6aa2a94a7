/*
 * Decides whether an error should be treated as fatal. A code is fatal when, after trimming and
 * lower-casing, it is in a fixed set of auth, identity and channel errors. A message is also fatal
 * when it contains unauthorized or forbidden. Everything else is transient.
 */
package app.rtc3;

import java.util.Locale;
import java.util.Set;

public abstract class FatalErrorClassifier {

    public static final Set<String> FATAL_ERROR_CODES;

    public static final boolean isFatalCode(String code) {
        String trimmed = null;
        if (code != null) {
            trimmed = kotlin.text.StringsKt.trim((CharSequence) code).toString();
            if (trimmed != null) {
                Locale us = Locale.US;
                trimmed = trimmed.toLowerCase(us);
            }
        }
        // A null code stays null and never matches the set, so it is not fatal; " Token_Expired "
        // becomes "token_expired" and is fatal.
        return FATAL_ERROR_CODES.contains(trimmed);
    }

    public static final ErrorSeverity classify(String code, String message) {
        String lower = null;
        if (message != null) {
            CharSequence trimmed = kotlin.text.StringsKt.trim((CharSequence) message);
            String text = trimmed.toString();
            if (text != null) {
                Locale us = Locale.US;
                String lowered = text.toLowerCase(us);
                lower = lowered;
            }
        }

        // A null message becomes empty, so the contains checks below never receive null.
        if (lower == null) {
            lower = "";
        }

        // The code is checked before the message; for example, code "timeout" with message "403
        // Forbidden" is FATAL because the lowered message contains forbidden. The false flag makes
        // the search case-sensitive, which matches here because the text was already lowered.
        return isFatalCode(code) ? ErrorSeverity.FATAL :
                kotlin.text.StringsKt.contains(lower, "unauthorized", false) ? ErrorSeverity.FATAL :
                        kotlin.text.StringsKt.contains(lower, "forbidden", false) ? ErrorSeverity.FATAL : ErrorSeverity.TRANSIENT;
    }

    static {
        Set<String> codes = kotlin.collections.SetsKt.setOf(new String[]{
                "auth_failed", "auth_required", "unauthorized", "token_expired", "token_invalid",
                "invalid_token", "token_channel_mismatch", "token_user_mismatch", "token_missing_user",
                "token_context_missing", "vhost_mismatch", "identity_mismatch", "sender_mismatch",
                "join_forbidden", "call_full", "call_type_mismatch", "caller_conflict", "role_invalid",
                "channel_name_invalid", "kicked", "channel_dismissed", "duplicate_login",
                "invalid_call", "not_found"
        });
        FATAL_ERROR_CODES = codes;
    }
}
