// Stand-in for Agora's RtcEngineConfig (io.agora.rtc2), whose SDK's native core cannot load on the JVM.
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
    public int mChannelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;

    public RtcEngineConfig() {
    }
}
