package com.pedro.common.logging;

/** Receives Pedro log records. */
public interface PedroLogSink {
  /**
   * Each call carries one record's priority, tag, message and throwable.
   */
  void onLog(int priority, String tag, String message,
      java.lang.Throwable throwable);
}
