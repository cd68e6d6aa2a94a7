package com.ralromex.sdk;

/**
 * Called with ralromexInit's return code once an InitRunnable finishes.
 */
public interface RalromexListener {
    void onRalromexInit(int status);
}
