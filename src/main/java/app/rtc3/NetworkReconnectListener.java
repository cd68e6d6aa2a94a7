/*
 * Connects network events to a WhepClient's reconnect logic. On loss it reports the Connecting
 * state unless the client was stopped. On recovery during a pending or running reconnect, it
 * cancels the waiting attempt. It then either schedules a fresh attempt or restarts playback at
 * once from the saved URL and config.
 */
package app.rtc3;

/**
 * 网络监听器实现
 */
public final class NetworkReconnectListener implements NetworkListener
{
    public final WhepClient session;

    public NetworkReconnectListener(WhepClient whepClient)
    {
        this.session = whepClient;
    }

    @Override
    public final void onNetworkAvailable()
    {
        // Acts only while a reconnect is pending or a reconnect attempt is running, and never
        // after a stop or a terminal state.
        if (this.session.getReconnectJob() != null || this.session.isReconnecting())
        {
            if (!this.session.stopped && !this.session.terminal)
            {
                String str = this.session.playUrl;
                WhepReconnectSource whepReconnectSource;
                if (str != null)
                {
                    WhepConfig whepConfig = this.session.playConfig;
                    if (whepConfig != null)
                    {
                        whepReconnectSource = new WhepReconnectSource(str, whepConfig, null);
                    }
                    else
                    {
                        whepReconnectSource = null;
                    }

                }
                else
                {
                    whepReconnectSource = null;
                }
                // Without both a saved URL and a saved config there is nothing to replay, so the
                // client reports that auth must be refreshed instead of reconnecting.
                if (whepReconnectSource == null)
                {
                    WhepClient.reportAuthRefreshRequired(this.session);
                    return;
                }

                WhipHelper.logVerbose("WhepClient", "Network available while reconnecting, restart immediately");
                // The pending reconnect is cancelled before either path below starts a new one.
                this.session.cancelReconnect();
                // With persistent reconnect enabled (max attempts above zero), the retry goes
                // through the scheduler with true as its second argument. Otherwise the attempt
                // counter is reset to 0 and playback restarts directly.
                if (whepReconnectSource.config.persistentReconnectMaxAttempts > 0)
                {
                    this.session.scheduleReconnect("network restored", true);
                    return;
                }
                this.session.setReconnectAttempt(0);
                this.session.startPlayback(whepReconnectSource.url, whepReconnectSource.config, true);
            }
        }
    }

    @Override
    public final void onNetworkLost()
    {
        if (!this.session.stopped)
        {
            // Loss only reports the Connecting state; it neither cancels nor starts a reconnect.
            this.session.reportState(PlayerState.SCPlayerStateConnecting, "network lost", null);
        }
    }
}
