package plugin;

import io.flutter.plugin.common.MethodChannel;

/**
 * The picture editor's channel to Dart. It stays null until the editor plugin sets it; readers
 * must handle null.
 */
public final class ChannelHolder {

    public static MethodChannel channel;

    private ChannelHolder() {
    }
}
