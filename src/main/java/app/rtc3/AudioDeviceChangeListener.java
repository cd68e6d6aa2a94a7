/*
 * Refreshes the audio route whenever Android reports a new communication device, so routing
 * follows the device the system now uses.
 */
package app.rtc3;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * 音频设备变化监听回调 - 监听通信设备变化
 * <p>
 * 实现 {@link AudioManager.OnCommunicationDeviceChangedListener} 接口，
 * 在通信设备发生变化时刷新音频路由。
 */
public final class AudioDeviceChangeListener implements AudioManager.OnCommunicationDeviceChangedListener
{
    @Override
    public final void onCommunicationDeviceChanged(AudioDeviceInfo audioDeviceInfo)
    {
        AudioRouteManager.refreshRoute();
    }
}
