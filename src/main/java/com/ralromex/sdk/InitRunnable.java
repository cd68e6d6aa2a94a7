/*
 * Calls ralromexInit with the stored app key on whichever thread runs it. It then passes the
 * return code to the listener, if one was given.
 */
package com.ralromex.sdk;

class InitRunnable implements Runnable {
    final String appkey;
    final RalromexListener listener;

    public InitRunnable(String key, RalromexListener l) {
        appkey = key;
        listener = l;
    }

    @Override
    public void run() {
        int ret = Ralromex.ralromexInit(appkey);
        if (listener != null) {
            listener.onRalromexInit(ret);
        }
    }
}
