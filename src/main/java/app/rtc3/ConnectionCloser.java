/*
 * Runs a PeerConnectionHolder's teardown step on its executor. Kind 0 closes the wrapped
 * connection; any other kind disposes it and then runs the holder's onDisposed callback. Every
 * failure is caught and logged with the holder's epoch, so a failing teardown never propagates out
 * of run.
 */
package app.rtc3;

public final class ConnectionCloser implements Runnable {
    public final int kind;
    public final PeerConnectionHolder holder;

    public ConnectionCloser(PeerConnectionHolder peerConnectionHolder, int i) {
        this.kind = i;
        this.holder = peerConnectionHolder;
    }

    @Override
    public final void run() {
        int i = this.kind;
        PeerConnectionHolder peerConnectionHolder = this.holder;
        switch (i) {
            case 0:
                try {
                    peerConnectionHolder.connection.close();
                } catch (Throwable th) {
                    WhipHelper.logInfo("PeerConnectionHolder", "Error closing PeerConnection (epoch=" + peerConnectionHolder.epoch + "): " + th.getMessage());
                }
                return;
            // Dispose comes before the callback, so the callback runs after disposal; a dispose
            // failure is logged and the callback still runs.
            default:
                try {
                    peerConnectionHolder.connection.dispose();
                } catch (Throwable th2) {
                    WhipHelper.logInfo("PeerConnectionHolder", "Error disposing PeerConnection (epoch=" + peerConnectionHolder.epoch + "): " + th2.getMessage());
                }
                try {
                    kotlin.jvm.functions.Function0 callback = peerConnectionHolder.onDisposed;
                    if (callback != null) {
                        callback.invoke();
                    }
                } catch (Throwable th3) {
                    WhipHelper.logInfo("PeerConnectionHolder", "Error in onDisposed callback (epoch=" + peerConnectionHolder.epoch + "): " + th3.getMessage());
                } finally {
                    // Cleared whether or not the callback threw, dropping the holder's reference
                    // to it.
                    peerConnectionHolder.onDisposed = null;
                }
                return;
        }
    }
}
