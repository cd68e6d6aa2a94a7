// Stand-in for Agora's Constants (io.agora.rtc2), whose SDK's native core cannot load on the JVM.
package io.agora.rtc2;

public class Constants {
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;

    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    public static final int RENDER_MODE_HIDDEN = 1;

    public static final int VIDEO_STREAM_HIGH = 0;
    public static final int VIDEO_STREAM_LOW = 1;

    public enum ExternalVideoSourceType {
        VIDEO_FRAME(0),
        ENCODED_VIDEO_FRAME(1);

        private final int value;

        ExternalVideoSourceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SimulcastStreamMode {
        AUTO_SIMULCAST_STREAM(-1),
        DISABLE_SIMULCAST_STREAM(0),
        ENABLE_SIMULCAST_STREAM(1);

        private final int value;

        SimulcastStreamMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The library defines more source types, such as the screen sources, between these two values;
     * only these two exist here.
     */
    public enum VideoSourceType {
        VIDEO_SOURCE_CAMERA_PRIMARY(0),
        VIDEO_SOURCE_CUSTOM(4);

        private final int value;

        VideoSourceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
