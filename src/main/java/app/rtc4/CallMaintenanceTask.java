/*
 * Performs one maintenance step for a call, chosen by kind, reading the owning RtcCallCore when
 * run. The steps touch the local render target's mirroring and video sink, each peer's send state,
 * the call executor, and the listener's RtcSession. Steps that reach RtcSession first check that
 * the listener's generation is still active, so work from an older generation is dropped. Kinds 3,
 * 5 and 8 run the same mirror update.
 */
package app.rtc4;

import org.webrtc.VideoTrack;

import app.media3.PeerEventHandler;
import app.rtc3.PeerConnectionHolder;
import app.p2p.P2pExecutorState;
import render.RtcTarget;
import kotlin.ResultKt;
import session.RtcSession;

/** Runs a maintenance step of the call (renderer, senders, capture, session state), selected by {@code kind}. */
public final class CallMaintenanceTask implements Runnable {
    /**
     * 0 is a QoE sync, 1 sends camera media state and deactivates the listener, 2 pushes the video
     * send state to peers, 3, 5 and 8 set mirroring, 4 shuts the executor, 6 reattaches the local
     * sink, 7 reports media ready, and any other kind reports an open capture circuit.
     */
    public final int kind;
    public final RtcCallCore owner;

    public CallMaintenanceTask(RtcCallCore rtcCallCore, int kind) {
        this.kind = kind;
        this.owner = rtcCallCore;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                RtcCallCore call = this.owner;
                // The sync runs only once the call's joined flag is set and the generation is
                // still active.
                if (call.joined.get()) {
                    PeerEventHandler appListener = call.listener;
                    RtcSession rtcSession = (RtcSession) appListener.session;
                    if (rtcSession.getGenerations().isActive(appListener.getGeneration())) {
                        rtcSession.syncQoeMediaState();
                    }
                }
                return;
            }
            case 1: {
                RtcCallCore call = this.owner;
                // Sends camera as the video source with every other argument null, then marks the
                // listener inactive.
                call.sendMediaState(null, null, VideoSource2.CAMERA, null);
                call.listener.setActive(false);
                return;
            }
            case 2: {
                RtcCallCore call = this.owner;
                // Read once before the loop, so every peer in this pass gets the same flag.
                boolean videoSendActive = call.isVideoPublishing();
                for (PeerConnectionSession peerConnectionSession : call.peers.values()) {
                    PeerConnectionHolder holder = peerConnectionSession.holder;
                    RtcCallCore sessionCall = peerConnectionSession.owner;
                    // The work handed to tryWithConnection carries this peer session, its owner
                    // and the shared send flag.
                    holder.tryWithConnection(new io.flutter.plugins.googlesignin.d_2(2, peerConnectionSession, sessionCall, videoSendActive));
                }
                return;
            }
            case 3: {
                RtcCallCore call = this.owner;
                RtcTarget rtcTarget = call.localRenderTarget;
                if (rtcTarget != null) {
                    // Mirroring follows shouldMirrorLocal at run time, and with no render target
                    // the step does nothing.
                    rtcTarget.setMirror(call.shouldMirrorLocal());
                }
                return;
            }
            case 4:
                this.owner.executor.shutdown();
                return;
            case 5: {
                RtcCallCore call = this.owner;
                RtcTarget rtcTarget = call.localRenderTarget;
                if (rtcTarget != null) {
                    rtcTarget.setMirror(call.shouldMirrorLocal());
                }
                return;
            }
            case 6: {
                RtcCallCore call = this.owner;
                // In a P2P call the sink is rebound only when the P2P executor's state is OPEN,
                // while other calls go ahead at once.
                if (!call.isP2p() || call.p2pExecutor().state == P2pExecutorState.OPEN) {
                    RtcTarget rtcTarget = call.localRenderTarget;
                    if (rtcTarget != null) {
                        call.prepareRenderTarget(rtcTarget, call.shouldMirrorLocal());
                        try {
                            VideoTrack videoTrack = call.videoTrack;
                            if (videoTrack != null) {
                                // The sink is removed before the add below so it is attached
                                // fresh. A failure here is wrapped as a Result failure and
                                // discarded, so the add still runs.
                                videoTrack.removeSink(rtcTarget.getVideoSink());
                            }
                        } catch (Throwable th) {
                            ResultKt.createFailure(th);
                        }
                        VideoTrack videoTrack = call.videoTrack;
                        if (videoTrack != null) {
                            videoTrack.addSink(rtcTarget.getVideoSink());
                        }
                    }
                }
                return;
            }
            case 7: {
                PeerEventHandler appListener = this.owner.listener;
                RtcSession rtcSession = (RtcSession) appListener.session;
                if (rtcSession.getGenerations().isActive(appListener.getGeneration())) {
                    // Media ready is set before asking whether join success can be reported, so
                    // that check sees the new flag.
                    rtcSession.setMediaReady(true);
                    rtcSession.maybeReportJoinSuccess();
                }
                return;
            }
            case 8: {
                RtcCallCore call = this.owner;
                RtcTarget rtcTarget = call.localRenderTarget;
                if (rtcTarget != null) {
                    rtcTarget.setMirror(call.shouldMirrorLocal());
                }
                return;
            }
            default:
                // Any kind above 8 reports capture_circuit_open as the capture state.
                this.owner.listener.reportCaptureState("capture_circuit_open");
                return;
        }
    }
}
