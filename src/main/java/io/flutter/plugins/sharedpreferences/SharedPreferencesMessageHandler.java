/*
 * Routes messages from a BasicMessageChannel to nine SharedPreferencesApi.Companion statics, one
 * route per handler instance, chosen by the index fixed at construction. Each call receives the
 * stored api, the decoded message and the reply, so any reply to the sender comes from the
 * selected static, not from this handler.
 */
package io.flutter.plugins.sharedpreferences;

import io.flutter.plugin.common.BasicMessageChannel;

public final class SharedPreferencesMessageHandler implements BasicMessageChannel.MessageHandler {

    /**
     * Final, so one instance always serves the same route.
     */
    public final int index;

    public final SharedPreferencesApi api;

    public SharedPreferencesMessageHandler(SharedPreferencesApi obj, int i) {
        this.index = i;
        this.api = obj;
    }

    @Override
    public final void onMessage (Object obj, BasicMessageChannel.Reply reply) {
        int i = this.index;
        SharedPreferencesApi sharedPreferencesApi = this.api;
        // The mapping is 0 to f, 1 to a, 2 to j, 3 to c, 4 to d, 5 to h, 6 to g, 7 to b, and i for
        // any other value, such as 8 or a negative number.
        switch (i) {
            case 0:
                SharedPreferencesApi.Companion.f(sharedPreferencesApi, obj, reply);
                break;
            case 1:
                SharedPreferencesApi.Companion.a(sharedPreferencesApi, obj, reply);
                break;
            case 2:
                SharedPreferencesApi.Companion.j(sharedPreferencesApi, obj, reply);
                break;
            case 3:
                SharedPreferencesApi.Companion.c(sharedPreferencesApi, obj, reply);
                break;
            case 4:
                SharedPreferencesApi.Companion.d(sharedPreferencesApi, obj, reply);
                break;
            case 5:
                SharedPreferencesApi.Companion.h(sharedPreferencesApi, obj, reply);
                break;
            case 6:
                SharedPreferencesApi.Companion.g(sharedPreferencesApi, obj, reply);
                break;
            case 7:
                SharedPreferencesApi.Companion.b(sharedPreferencesApi, obj, reply);
                break;
            default:
                SharedPreferencesApi.Companion.i(sharedPreferencesApi, obj, reply);
                break;
        }
    }
}
