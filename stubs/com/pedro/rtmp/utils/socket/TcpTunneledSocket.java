// Stand-in for RootEncoder's TcpTunneledSocket (com.pedro.rtmp.utils.socket), whose library is not served.
package com.pedro.rtmp.utils.socket;

/** RTMPT (HTTP tunnelled RTMP) socket; only the queued idle poll is here. */
public class TcpTunneledSocket {
  protected volatile boolean connected;
  protected volatile int pollsSent;

  /** Queued poll: while connected, one more idle request is due to the tunnel. */
  public static void runQueued(TcpTunneledSocket socket) {
    if (socket.connected) socket.pollsSent++;
  }
}
