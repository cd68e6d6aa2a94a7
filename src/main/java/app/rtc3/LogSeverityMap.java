/*
 * Maps each WebRTC log severity ordinal to a switch case number: error to 1, warning to 2 and info
 * to 3. Every other severity stays 0.
 */
package app.rtc3;

import org.webrtc.Logging;

// Ordinal lookup table for switches over Logging.Severity.
public abstract class LogSeverityMap {
  public static final int[] $SwitchMap$org$webrtc$Logging$Severity;

  static {
    int[] map = new int[Logging.Severity.values().length];
    // If the runtime library lacks one of these constants, that entry stays 0 instead of failing
    // class initialization.
    try {
      map[Logging.Severity.LS_ERROR.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      map[Logging.Severity.LS_WARNING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      map[Logging.Severity.LS_INFO.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$webrtc$Logging$Severity = map;
  }
}
