// Stand-in for Agora's ChannelMediaOptions (io.agora.rtc2), whose SDK's native core cannot load on the JVM.
package io.agora.rtc2;

/** Options of one channel; a null field means "leave unchanged". */
public class ChannelMediaOptions {
    public Boolean publishCameraTrack;
    public Boolean publishMicrophoneTrack;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
    public Integer clientRoleType;
    public Integer channelProfile;
    public String token;

    public ChannelMediaOptions() {
    }
}
