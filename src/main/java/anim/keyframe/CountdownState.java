package anim.keyframe;

import app.call.ui.FrameSink;
import app.call.ui.PresentationState;
import app.call.ui.ViewSink;
import app.channel2.RtcVendorException;

import java.util.Map;

/**
 * Chooses the active RTC backend by vendor name ("agora" or "uu"): the chosen backend's frame sink
 * and view sink become the ones the call screen feeds.
 */
public final class CountdownState {

    /** Camera frame sinks by vendor name. */
    public final Map<String, ? extends FrameSink> frameSinks;

    /** Remote view sinks by vendor name. */
    public final Map<String, ? extends ViewSink> viewSinks;

    /** The vendor chosen last; null before the first choice. */
    public volatile String selectedVendor;

    public CountdownState(Map<String, ? extends FrameSink> frameSinks, Map<String, ? extends ViewSink> viewSinks) {
        this.frameSinks = frameSinks;
        this.viewSinks = viewSinks;
    }

    /**
     * Makes the named vendor's sinks the active ones. An unknown vendor throws and leaves the
     * current choice unchanged.
     */
    public void selectBackend(String vendor) {
        FrameSink frameSink = frameSinks.get(vendor);
        ViewSink viewSink = viewSinks.get(vendor);
        if (frameSink == null || viewSink == null) {
            throw new RtcVendorException("Unsupported RTC vendor: " + vendor);
        }
        synchronized (this) {
            PresentationState.INSTANCE.setSystemCallApi(frameSink);
            PresentationState.INSTANCE.setSharedState(viewSink);
            selectedVendor = vendor;
        }
    }
}
