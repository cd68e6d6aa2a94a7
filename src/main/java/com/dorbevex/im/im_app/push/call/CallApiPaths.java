package com.dorbevex.im.im_app.push.call;

import com.dorbevex.im.im_app.push.util.WirePathLiterals;

/** Endpoint paths for call requests. */
public final class CallApiPaths {
    public static final CallApiPaths INSTANCE = new CallApiPaths();

    private CallApiPaths() {
    }

    // Paths are stored encoded and decoded at class initialization.
    public static final String FALLBACK_BASE_URL = "https://gateway.example";
    /**
     * Computed values, not compile-time constants, so callers read them at run time. Each int
     * array and its key argument go together.
     */
    public static final String RING = WirePathLiterals.INSTANCE.decode(new int[]{75, 108, 75, 106, 11, 104, 70, 39, 67, 110, 79, 35, 28, 62, 64, 58, 26, 114}, 100);
    public static final String REJECT = WirePathLiterals.INSTANCE.decode(new int[]{27, 60, 27, 58, 91, 56, 22, 119, 19, 62, 31, 115, 44, 78, 112, 70, 46, 0, 101, 83}, 52);
}
