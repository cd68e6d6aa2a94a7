/*
 * Holds a single ScreenController session in a final field, nothing else.
 */
package app.rtc3;

import capture.ScreenController;

public final class SessionHolder {
    public final ScreenController session;

    public SessionHolder(ScreenController session) {
        this.session = session;
    }
}
