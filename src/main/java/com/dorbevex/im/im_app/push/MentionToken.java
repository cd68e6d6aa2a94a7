package com.dorbevex.im.im_app.push;

/** Marker tokens that wrap a mention in message text. */
public final class MentionToken {
    public static final MentionToken INSTANCE = new MentionToken();

    private MentionToken() {
    }

    /** Marker that opens a mention span. */
    public static final String PATTERN_A = "\u214f\u2983";
    /** Marker that closes a mention span. */
    public static final String PATTERN_B = "@jx\u2766\u2984";
    /** Combined search pattern. */
    public static final String SEARCH_ALL = PATTERN_A + "0" + PATTERN_B;
}
