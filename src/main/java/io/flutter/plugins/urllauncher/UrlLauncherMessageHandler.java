/*
 * Dispatches each channel message to one of five UrlLauncherApi.Companion statics according to the
 * index given at construction, passing the stored api, the message and the reply straight through
 * without inspecting them.
 */
package io.flutter.plugins.urllauncher;

import io.flutter.plugin.common.BasicMessageChannel;

public final class UrlLauncherMessageHandler implements BasicMessageChannel.MessageHandler {

    public final int index;

    public final UrlLauncherApi api;

    public UrlLauncherMessageHandler(UrlLauncherApi obj, int i) {
        this.index = i;
        this.api = obj;
    }

    @Override
    public final void onMessage (Object obj, BasicMessageChannel.Reply reply) {
        int i = this.index;
        UrlLauncherApi urlLauncherApi = this.api;
        // Indices 0 to 3 call d, b, e and a in that order; any other value falls to f.
        switch (i) {
            case 0:
                UrlLauncherApi.Companion.d(urlLauncherApi, obj, reply);
                break;
            case 1:
                UrlLauncherApi.Companion.b(urlLauncherApi, obj, reply);
                break;
            case 2:
                UrlLauncherApi.Companion.e(urlLauncherApi, obj, reply);
                break;
            case 3:
                UrlLauncherApi.Companion.a(urlLauncherApi, obj, reply);
                break;
            default:
                UrlLauncherApi.Companion.f(urlLauncherApi, obj, reply);
                break;
        }
    }
}
