/*
 * Builds the RestoreCredential API descriptor once, in a static initializer, by pairing a fresh
 * client key with a client builder. It also provides a client whose constructor passes context,
 * activity, API, options and settings to the base class.
 */
package app.core4;

import android.app.Activity;
import android.content.Context;

import builders.ClientBuilder;

import com.google.android.gms.common.api.i_2;
import com.google.android.gms.common.api.m;
import com.google.android.gms.common.api.n_2;

public final class RestoreCredentialClient extends n_2 {

    public static final i_2 API;

    static {
        com.google.android.gms.common.api.h_2 clientKey = new com.google.android.gms.common.api.h_2();
        ClientBuilder builder = new ClientBuilder(6);
        API = new i_2("RestoreCredential.API", builder, clientKey);
    }

    public RestoreCredentialClient(Context context, Activity activity, i_2 api, com.google.android.gms.common.api.e_2 options, m settings) {
        super(context, activity, api, options, settings);
    }
}
