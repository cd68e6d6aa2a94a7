/*
 * Once a Context is available, loops forever and reports the network type to
 * Ralromex.updateCurrentNetwork every 60 seconds, starting one minute after launch. It never
 * returns, so it needs its own thread.
 */
package com.ralromex.sdk;

import android.content.Context;

class NetworkPoller implements Runnable {
    @Override
    public void run() {
        Context context = ContextHelp.getContext();
        if (context == null) {
            return;
        }
        DeviceInfo device = new DeviceInfo();
        while (true) {
            try{
                Thread.sleep(60000);
                Ralromex.updateCurrentNetwork(device.getNetworkType(context));
            }catch (Exception e) {

            }
        }
    }
}
