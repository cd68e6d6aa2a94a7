package app.rtc3;

/**
 * 网络状态变更监听器
 */
public interface NetworkListener
{
    /**
     * 网络丢失时回调
     */
    void onNetworkLost();

    /**
     * 网络恢复可用时回调
     */
    void onNetworkAvailable();
}
