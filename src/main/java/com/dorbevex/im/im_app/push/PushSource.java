package com.dorbevex.im.im_app.push;

/** Push channel, with the code the backend uses for it. */
public enum PushSource {
    /**
     * Backend codes 5 and 6 differ from ordinals 0 and 1.
     */
    FCM(5),
    HCM(6);

    private final int backendCode;

    PushSource(int backendCode) {
        this.backendCode = backendCode;
    }

    public int getBackendCode() {
        return backendCode;
    }
}
