// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/** A video codec name with its SDP format parameters. */
public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof VideoCodecInfo)) return false;
        VideoCodecInfo other = (VideoCodecInfo) obj;
        return name.equalsIgnoreCase(other.name) && params.equals(other.params);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {name.toUpperCase(Locale.ROOT), params});
    }

    @Override
    public String toString() { return "VideoCodec{" + name + " " + params + "}"; }
}
