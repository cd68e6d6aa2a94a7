/*
 * Forwards messages received on a BasicMessageChannel to thirteen VideoPlayerInstanceApi.Companion
 * statics, one route per handler instance, with the route fixed by the index passed to the
 * constructor. The stored api, the decoded message and the reply object go through unchanged. The
 * handler neither reads the message nor replies itself, leaving both to the selected static.
 */
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.BasicMessageChannel;

public final class VideoPlayerInstanceMessageHandler implements BasicMessageChannel.MessageHandler {

    /**
     * Only 0 to 11 name their own static; 12 and every other value, negatives included, share the
     * default route to i.
     */
    public final int index;

    /**
     * The receiver passed to every static; final, so it cannot be swapped after construction.
     */
    public final VideoPlayerInstanceApi api;

    public VideoPlayerInstanceMessageHandler(VideoPlayerInstanceApi obj, int i) {
        this.index = i;
        this.api = obj;
    }

    @Override
    public final void onMessage (Object obj, BasicMessageChannel.Reply reply) {
        int i = this.index;
        VideoPlayerInstanceApi videoPlayerInstanceApi = this.api;
        // Routes are 0 to n, 1 to b, 2 to m, 3 to k, 4 to f, 5 to l, 6 to e, 7 to g, 8 to d, 9 to
        // a, 10 to c, 11 to h.
        switch (i) {
            case 0:
                VideoPlayerInstanceApi.Companion.n(videoPlayerInstanceApi, obj, reply);
                break;
            case 1:
                VideoPlayerInstanceApi.Companion.b(videoPlayerInstanceApi, obj, reply);
                break;
            case 2:
                VideoPlayerInstanceApi.Companion.m(videoPlayerInstanceApi, obj, reply);
                break;
            case 3:
                VideoPlayerInstanceApi.Companion.k(videoPlayerInstanceApi, obj, reply);
                break;
            case 4:
                VideoPlayerInstanceApi.Companion.f(videoPlayerInstanceApi, obj, reply);
                break;
            case 5:
                VideoPlayerInstanceApi.Companion.l(videoPlayerInstanceApi, obj, reply);
                break;
            case 6:
                VideoPlayerInstanceApi.Companion.e(videoPlayerInstanceApi, obj, reply);
                break;
            case 7:
                VideoPlayerInstanceApi.Companion.g(videoPlayerInstanceApi, obj, reply);
                break;
            case 8:
                VideoPlayerInstanceApi.Companion.d(videoPlayerInstanceApi, obj, reply);
                break;
            case 9:
                VideoPlayerInstanceApi.Companion.a(videoPlayerInstanceApi, obj, reply);
                break;
            case 10:
                VideoPlayerInstanceApi.Companion.c(videoPlayerInstanceApi, obj, reply);
                break;
            case 11:
                VideoPlayerInstanceApi.Companion.h(videoPlayerInstanceApi, obj, reply);
                break;
            default:
                VideoPlayerInstanceApi.Companion.i(videoPlayerInstanceApi, obj, reply);
                break;
        }
    }
}
