/*
 * Routes each message arriving on a BasicMessageChannel to one of six GoogleSignInApi.Companion
 * statics, fixed by the index given at construction. The shared api object, the decoded message
 * and the reply handle are passed unchanged, and the handler keeps no other state and never
 * replies on its own.
 */
package io.flutter.plugins.googlesignin;

import io.flutter.plugin.common.BasicMessageChannel;

public final class GoogleSignInMessageHandler implements BasicMessageChannel.MessageHandler {

    public final int index;

    public final GoogleSignInApi api;

    public GoogleSignInMessageHandler(GoogleSignInApi obj, int i) {
        this.index = i;
        this.api = obj;
    }

    @Override
    public final void onMessage (Object obj, BasicMessageChannel.Reply reply) {
        int i = this.index;
        GoogleSignInApi googleSignInApi = this.api;
        // Index 0 goes to f, 1 to e, 2 to b, 3 to h, 4 to g; any other value, such as 5 or -1,
        // falls to i, so a wrong index still dispatches rather than failing.
        switch (i) {
            case 0:
                GoogleSignInApi.Companion.f(googleSignInApi, obj, reply);
                break;
            case 1:
                GoogleSignInApi.Companion.e(googleSignInApi, obj, reply);
                break;
            case 2:
                GoogleSignInApi.Companion.b(googleSignInApi, obj, reply);
                break;
            case 3:
                GoogleSignInApi.Companion.h(googleSignInApi, obj, reply);
                break;
            case 4:
                GoogleSignInApi.Companion.g(googleSignInApi, obj, reply);
                break;
            default:
                GoogleSignInApi.Companion.i(googleSignInApi, obj, reply);
                break;
        }
    }
}
