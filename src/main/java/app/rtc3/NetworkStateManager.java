/*
 * Process-wide singleton that keeps a set of NetworkListener objects, fans network available and
 * lost events out to them, and answers whether a usable network exists. Listeners live in a
 * copy-on-write set, so each broadcast walks a snapshot and listeners may be added or removed
 * during it. Each listener call is isolated: an Exception is logged and the next listener still
 * runs.
 */
package app.rtc3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import app.codec.SystemBroadcastReceiver;

/**
 * 网络状态管理器
 * <p>
 * 向已注册的监听器广播网络可用或丢失事件。
 */

public final class NetworkStateManager
{
    public static final WhipHelper helper = WhipHelper.INSTANCE;
    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile NetworkStateManager instance;
    public Context context;
    public ConnectivityManager connectivityManager;
    public boolean started;
    public boolean registered;
    /** The last connectivity seen by the CONNECTIVITY_CHANGE receiver (SystemBroadcastReceiver kind 3). */
    public boolean isConnected;
    /**
     * Adding the same listener twice keeps one entry, so it is notified once per event.
     */
    public final CopyOnWriteArraySet<NetworkListener> listeners;

    /**
     * The process-wide manager, created on first use.
     */
    public static NetworkStateManager getInstance()
    {
        // The first read takes no lock. Only callers that see null take the class lock, and the
        // second check inside stops two threads from each creating a manager.
        NetworkStateManager current = instance;
        if (current == null)
        {
            synchronized (NetworkStateManager.class)
            {
                current = instance;
                if (current == null)
                {
                    current = new NetworkStateManager();
                    instance = current;
                }
            }
        }
        return current;
    }

    public NetworkStateManager()
    {
        this.listeners = new CopyOnWriteArraySet<NetworkListener>();
        new SystemBroadcastReceiver(this, 3);
    }

    public static final void notifyNetworkAvailable(NetworkStateManager networkStateManager)
    {
        Iterator<NetworkListener> it = networkStateManager.listeners.iterator();
        while (it.hasNext())
        {
            try
            {
                // Only Exception is caught; an Error thrown by a listener still propagates and
                // skips the remaining listeners.
                it.next().onNetworkAvailable();
            }
            catch (Exception e)
            {
                WhipHelper.logWarnWithThrowable("NetworkStateManager", "通知网络可用时发生异常", e);
            }
        }
    }

    public static final void notifyNetworkLost(NetworkStateManager networkStateManager)
    {
        Iterator<NetworkListener> it = networkStateManager.listeners.iterator();
        while (it.hasNext())
        {
            try
            {
                it.next().onNetworkLost();
            }
            catch (Exception e)
            {
                WhipHelper.logWarnWithThrowable("NetworkStateManager", "通知网络丢失时发生异常", e);
            }
        }
    }

    public final boolean hasUsableNetwork()
    {
        // Returns false until registered is set, and also when the network-state permission is
        // missing or there is no active network.
        if (this.registered)
        {
            Context context = this.context;
            // 0 is PackageManager.PERMISSION_GRANTED.
            if (context != null && context.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") == 0)
            {
                ConnectivityManager connectivityManager = this.connectivityManager;
                if (connectivityManager != null)
                {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null)
                    {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                        // 12 and 16 are NET_CAPABILITY_INTERNET and NET_CAPABILITY_VALIDATED: the
                        // active network must offer internet access and have passed the system's
                        // connectivity check.
                        if (networkCapabilities != null
                                && networkCapabilities.hasCapability(12)
                                && networkCapabilities.hasCapability(16))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
