/*
 * Integer codes compared with the msg_typ field of a push payload. The values are not contiguous
 * (for example 8, then 15, then 20), so a range check cannot tell a known code from an unknown
 * one.
 */
package com.dorbevex.im.im_app.push;

/** Wire `msg_typ` values. */
public final class MessageType {
    public static final MessageType INSTANCE = new MessageType();

    private MessageType() {
    }

    public static final int TEXT = 1;
    public static final int IMAGE = 2;
    public static final int VOICE = 3;
    public static final int VIDEO = 4;
    public static final int STICKER = 5;
    public static final int FILE = 6;
    public static final int LOCATION = 7;
    public static final int ALBUM = 8;
    public static final int RECOMMEND_FRIEND = 15;
    public static final int SEND_RP = 20;
    public static final int ZZ_MONEY_SUCCESS = 23;
    public static final int VIDEO2 = 24;
    public static final int GIF = 25;
    public static final int RANDOM_EMOJI = 49;
}
