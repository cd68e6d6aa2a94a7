/*
 * Registers a broadcast receiver with the RECEIVER_NOT_EXPORTED flag, so broadcasts sent by other
 * apps are not delivered to it.
 */
package com.tencent.vod.flutter.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class FTXContextWrapper {
    public static void registerReceiverForNotExport(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
