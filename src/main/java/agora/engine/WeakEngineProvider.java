/*
 * Hands out the controller's RtcEngineEx and forwards leave requests, holding both the controller
 * and the listener only weakly so neither is kept alive here. getRtcEngine returns the engine only
 * when the controller is still reachable and its engine is an RtcEngineEx; otherwise it returns
 * null, which callers treat as failure. leaveChannel does nothing when no listener is set or it
 * has been collected.
 */
package agora.engine;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class WeakEngineProvider implements CallbackHolder {

    public WeakReference listener;

    public final WeakReference owner;

    @Override
    public void leaveChannel() {
        Reference weakReference = this.listener;
        CallbackHolder callbackHolder;
        if (weakReference != null) {
            callbackHolder = (CallbackHolder) weakReference.get();
        } else {
            callbackHolder = null;
        }
        if (callbackHolder == null) return;
        callbackHolder.leaveChannel();
    }

    public RtcEngineEx getRtcEngine() {
        WeakReference weakReference = this.owner;
        AgoraController controller = (AgoraController) weakReference.get();
        if (controller != null) {
            RtcEngine engine = controller.engine;
            if (engine instanceof RtcEngineEx) {
                return (RtcEngineEx) engine;
            }
        }
        return null;
    }

    public WeakEngineProvider(AgoraController controller) {
        super();
        this.owner = new WeakReference(controller);
    }

}
