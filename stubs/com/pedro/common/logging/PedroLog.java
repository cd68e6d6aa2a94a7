// Stand-in for RootEncoder's PedroLog (com.pedro.common.logging), whose library is not served.
package com.pedro.common.logging;

/**
 * Holds the sink that RootEncoder log records go to; null means records are dropped. The sink is
 * typed Object here because its interface (PedroLogSink) lives in the app's own sources.
 */
public final class PedroLog {
  private static volatile Object sink;

  private PedroLog() {}

  public static void setSink(Object newSink) {
    sink = newSink;
  }

  public static Object getSink() {
    return sink;
  }
}
