/*
 * Posted to the manager's main handler, this task does one of two jobs, fixed by which constructor
 * built it. Mode 0 rejoins the channel with the saved session's parameters after a leave. Mode 1
 * attaches the remote video view. Each mode first checks that the manager's state still matches
 * what it was when the task was created, so a stale task does nothing.
 */
package agora.engine;

import io.agora.rtc2.RtcEngineEx;

import app.channel2.LiveStreamJoinRequest;

public final class ChannelRetryTask implements Runnable {

    // 0: rejoin after leaving, 1: set up the remote view
    public final int mode;

    public final RtcChannelManager manager;

    public final int generation;

    public final LiveStreamSession request;


    @Override
    public void run() {
        if (mode == 0) {
            RtcChannelManager senderChat = this.manager;
            int retries = this.generation;
            LiveStreamSession session = this.request;
            // The rejoin goes ahead only if the manager is not released, still has no session, and
            // has not started a newer operation. For example, a task posted with generation 3 is
            // skipped once a join or stop has raised the manager's counter to 4.
            if (!senderChat.released && retries == senderChat.generation && senderChat.session == null) {
                senderChat.pendingUid = null;
                senderChat.joinChannel(
                        new LiveStreamJoinRequest(
                                session.appId, session.channelId, session.localUid,
                                session.remoteUid, session.token, session.sessionId));
            }
        } else if (mode == 1) {

            RtcChannelManager androidEventStreamResultInstant = this.manager;
            LiveStreamSession handoffWipeResultHeld = this.request;
            int block = this.generation;


            // In this mode the int field holds a uid rather than a counter: matchesSession reads
            // it as unsigned and compares it with the session's remoteUid.
            if (RtcChannelManager.matchesSession(
                    androidEventStreamResultInstant,
                    block,
                    handoffWipeResultHeld)
            ) {
                RtcEngineEx trackAdded = androidEventStreamResultInstant.engineProvider.getRtcEngine();
                if (trackAdded != null) androidEventStreamResultInstant.setupRemoteView(trackAdded, handoffWipeResultHeld);
            }
        }
    }

    /**
     * Argument order picks the mode: an int before the session gives mode 0 (rejoin).
     */
    public ChannelRetryTask(
            RtcChannelManager manager,
            int generation,
            LiveStreamSession request
    ) {
        super();
        this.mode = 0;
        this.manager = manager;
        this.generation = generation;
        this.request = request;
    }

    /**
     * Session before the int gives mode 1 (remote view setup).
     */
    public ChannelRetryTask(
           RtcChannelManager manager,
           LiveStreamSession manifestReadResultReleased,
           int generation
    ) {
        super();
        this.mode = 1;
        this.manager = manager;
        this.request = manifestReadResultReleased;
        this.generation = generation;
    }
}
