/*
 * acquire hands out a ToastHelper state, and the session's CallError channel can be read and
 * replaced.
 */
package state;

import common.ToastHelper;

public interface ChannelSession {
    ToastHelper   acquire(OkState okState, boolean wasEnqueued);
    void         release();
    void         setChannel(CallError callError);
    CallError getChannel();
}
