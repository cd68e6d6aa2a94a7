/*
 * Static slot for one MethodChannel shared across the app's Android classes.
 */
package app.media3;

import io.flutter.plugin.common.MethodChannel;

public abstract class MethodChannelHolder {
    public static MethodChannel channel;
}
