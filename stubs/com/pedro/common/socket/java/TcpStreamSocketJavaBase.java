// Stand-in for RootEncoder's TcpStreamSocketJavaBase (com.pedro.common.socket.java), whose library
// is not served; only the statics the app calls (R8 names of its lambdas) are here.
package com.pedro.common.socket.java;

import java.io.IOException;
import java.net.Socket;

public class TcpStreamSocketJavaBase {
  /** The socket of the current connection attempt and the generation it belongs to. */
  protected volatile Socket socket;
  protected volatile long generation;

  /** Thread factory body: a daemon thread named after the socket worker. */
  public static Thread createThread(Runnable runnable) {
    Thread thread = new Thread(runnable, "TcpStreamSocketJava");
    thread.setDaemon(true);
    return thread;
  }

  /**
   * Keeps the socket opened for a given attempt only while that attempt is still current; a
   * socket from an older generation is closed.
   */
  public static void runSocketTask(TcpStreamSocketJavaBase base, long generation, Socket socket) {
    synchronized (base) {
      if (generation >= base.generation) {
        base.generation = generation;
        base.socket = socket;
        return;
      }
    }
    try {
      socket.close();
    } catch (IOException ignored) {
      // An already broken socket needs no further closing.
    }
  }
}
