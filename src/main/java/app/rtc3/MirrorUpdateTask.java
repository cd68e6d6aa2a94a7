/*
 * Applies one mirror setting to a list of renderers, but only while the client's track generation
 * still equals the generation captured at creation, so a task made for an older generation does
 * nothing. Each renderer's exception is swallowed so the rest still get the setting; invoke always
 * returns Unit.
 */
package app.rtc3;

import java.util.List;
import render.RtcTarget;

public final class MirrorUpdateTask implements kotlin.jvm.functions.Function0 {
    public final WhipClient client;
    public final long generation;
    public final List renderers;
    public final boolean mirror;

    public MirrorUpdateTask(WhipClient whipClient, long generation, List renderers, boolean mirror) {
        this.client = whipClient;
        this.generation = generation;
        this.renderers = renderers;
        this.mirror = mirror;
    }

    @Override
    public final Object invoke() {
        boolean mirror = this.mirror;
        WhipClient whipClient = this.client;
        if (whipClient.trackGeneration.get() == generation) {
            for (RtcTarget rtcTarget : (List<RtcTarget>) this.renderers) {
                try {
                    rtcTarget.setMirror(mirror);
                } catch (Exception unused) {
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
