/*
 * A mutable holder for one Flutter MethodChannel, null until assigned.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

public final class MethodChannelHolder {

    public MethodChannel channel;
}
