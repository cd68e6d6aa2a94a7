/*
 * Two callbacks keyed by call id, for a call answered or ended while Dart is down, each returning
 * a boolean.
 */
package app.call.ui2;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public interface DartCallCallback {
    boolean onAnsweredWhileDartDown(String callId);

    boolean onEndedWhileDartDown(String callId, boolean wasVideo) throws NoSuchAlgorithmException, JSONException;
}
