package app.rtc3;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/**
 * 音频设备回调实现 - 监听设备添加和移除
 * <p>
 * 继承 AudioDeviceCallback，在检测到音频设备添加或移除时，
 * 请求 {@link AudioRouteManager} 刷新语音路由。
 *
 */
public final class AudioDeviceCallbackImpl extends AudioDeviceCallback
{
    /**
     * 音频设备添加回调
     *
     * @param audioDeviceInfos 新添加的音频设备信息数组
     */
    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] audioDeviceInfos)
    {
        // The device array is not inspected. Only the reason string is passed on.
        AudioRouteManager.requestRouteRefresh("device_added");
    }

    /**
     * 音频设备移除回调
     *
     * @param audioDeviceInfos 被移除的音频设备信息数组
     */
    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] audioDeviceInfos)
    {
        // Same as an addition, but with the "device_removed" reason.
        AudioRouteManager.requestRouteRefresh("device_removed");
    }
}
