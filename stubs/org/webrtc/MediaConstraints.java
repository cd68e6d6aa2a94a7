// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Mandatory and optional key/value constraints. */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }

        public String getValue() { return value; }

        @Override
        public String toString() { return key + ": " + value; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof KeyValuePair)) return false;
            KeyValuePair that = (KeyValuePair) other;
            return key.equals(that.key) && value.equals(that.value);
        }

        @Override
        public int hashCode() { return key.hashCode() + value.hashCode(); }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    @Override
    public String toString() { return "mandatory: " + mandatory + ", optional: " + optional; }
}
