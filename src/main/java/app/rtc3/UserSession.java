/*
 * Pairs an observable holder with a user id; construction throws IllegalArgumentException when the
 * id is empty or only whitespace.
 */
package app.rtc3;

public final class UserSession {
    public final app.model.ObservableProperty holder;
    public final String userId;

    public UserSession(app.model.ObservableProperty holder, String userId) {
        this.holder = holder;
        this.userId = userId;
        if (kotlin.text.StringsKt.isBlank(userId)) {
            throw new IllegalArgumentException("userId cannot be blank");
        }
    }
}
