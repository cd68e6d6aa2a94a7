package app.rtc3;

public final class UserSession {
    public final aj.s1_2 auth;
    public final String userId;

    public UserSession(aj.s1_2 auth, String userId) {
        this.auth = auth;
        this.userId = userId;
        // Throws after the fields are set, so a rejected userId never yields a usable session.
        if (zl.m.V(userId)) {
            throw new IllegalArgumentException("userId cannot be blank");
        }
    }
}
