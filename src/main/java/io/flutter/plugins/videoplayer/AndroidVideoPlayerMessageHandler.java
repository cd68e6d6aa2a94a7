/*
 * Connects a BasicMessageChannel to AndroidVideoPlayerApi by forwarding each message, the stored
 * api and the reply to one of six companion statics picked by the constructor's index. The handler
 * holds only these two final fields and changes nothing itself.
 */
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.BasicMessageChannel;

public final class AndroidVideoPlayerMessageHandler implements BasicMessageChannel.MessageHandler {

    public final int index;

    public final AndroidVideoPlayerApi api;

    public AndroidVideoPlayerMessageHandler(AndroidVideoPlayerApi obj, int i) {
        this.index = i;
        this.api = obj;
    }

    @Override
    public final void onMessage (Object obj, BasicMessageChannel.Reply reply) {
        int i = this.index;
        AndroidVideoPlayerApi androidVideoPlayerApi = this.api;
        // Index 0 goes to d, 1 to f, 2 to e, 3 to c, 4 to b; every other index, for example 5,
        // goes to a.
        switch (i) {
            case 0:
                AndroidVideoPlayerApi.Companion.d(androidVideoPlayerApi, obj, reply);
                break;
            case 1:
                AndroidVideoPlayerApi.Companion.f(androidVideoPlayerApi, obj, reply);
                break;
            case 2:
                AndroidVideoPlayerApi.Companion.e(androidVideoPlayerApi, obj, reply);
                break;
            case 3:
                AndroidVideoPlayerApi.Companion.c(androidVideoPlayerApi, obj, reply);
                break;
            case 4:
                AndroidVideoPlayerApi.Companion.b(androidVideoPlayerApi, obj, reply);
                break;
            default:
                AndroidVideoPlayerApi.Companion.a(androidVideoPlayerApi, obj, reply);
                break;
        }
    }
}
