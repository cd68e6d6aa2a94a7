/*
 * notification_type values held as strings, not numbers, so they must be compared with equals;
 * "63" is a plain string and is not a neighbor of "7".
 */
package com.dorbevex.im.im_app.push;

/** `notification_type` values carried in the push payload. */
public final class NotificationType {
    public static final NotificationType INSTANCE = new NotificationType();

    private NotificationType() {
    }

    public static final String CHAT_MESSAGE = "1";
    public static final String FRIEND_REQUEST = "2";
    public static final String DYNAMIC = "3";
    public static final String VOIP_CALL = "4";
    public static final String APNS_CALL = "5";
    public static final String DELETE_NOTIFICATION = "6";
    public static final String READ_NOTIFICATION = "7";
    public static final String WORKSPACE_MESSAGE = "63";
}
