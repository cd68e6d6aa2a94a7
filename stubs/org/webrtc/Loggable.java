// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** Receives the log messages of the engine. */
public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
