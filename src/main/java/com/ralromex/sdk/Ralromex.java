/*
 * These are the SDK's public entry points. Each static method packs its parameters into an Object
 * array and hands it to Utils.rL, which produces the result. Methods that return int unbox that
 * result as an Integer. The native methods declared below come from the ralromex library, which is
 * loaded when the class is first initialised. The static fields hold state shared across calls.
 */
package com.ralromex.sdk;

import com.netease.nis.sdkwrapper.Utils;

public class Ralromex {

    /**
     * Whether network monitoring has started; false when the class loads.
     */
    static boolean monitor_network_start = false;
    /**
     * Result of initialisation; -1 until it is assigned.
     */
    static int init_code = -1;
    /**
     * App key used for initialisation; empty until it is assigned.
     */
    static String init_appkey = "";

    /*
     * The method bodies run inside the protection wrapper: slot 0 of the
     * argument array stays empty, followed by the parameters, the method
     * index and the method id.
     */
    private static void MonitorNetworkState()
    {
        Object[] args = new Object[3];
        args[1] = 2;
        args[2] = 1791189578653L;
        Utils.rL(args);
    }

    public static int updateCurrentNetwork(String network)
    {
        Object[] args = new Object[4];
        args[1] = network;
        args[2] = 3;
        args[3] = 1791189578654L;
        // The cast throws if rL returns null or a value that is not an Integer.
        return (Integer) Utils.rL(args);
    }

    public static int ralromexForceRestartServer(int type)
    {
        Object[] args = new Object[4];
        args[1] = type;
        args[2] = 4;
        args[3] = 1791189578655L;
        return (Integer) Utils.rL(args);
    }

    public static int ralromexInit(String appkey)
    {
        Object[] args = new Object[4];
        args[1] = appkey;
        args[2] = 5;
        args[3] = 1791189578656L;
        return (Integer) Utils.rL(args);
    }

    public static int ralromexInitWithListener(String appkey, RalromexListener listener)
    {
        // With two parameters the array has five slots, since slots = 1 + parameters + 2. The
        // index and id therefore move to slots 3 and 4.
        Object[] args = new Object[5];
        args[1] = appkey;
        args[2] = listener;
        args[3] = 6;
        args[4] = 1791189578657L;
        return (Integer) Utils.rL(args);
    }

    public static int ralromexNetworkStat(StringBuffer user_data, int which)
    {
        Object[] args = new Object[5];
        args[1] = user_data;
        args[2] = which;
        args[3] = 7;
        args[4] = 1791189578658L;
        return (Integer) Utils.rL(args);
    }

    public static int ralromexOnNetworkOn()
    {
        Object[] args = new Object[3];
        args[1] = 8;
        args[2] = 1791189578659L;
        return (Integer) Utils.rL(args);
    }

    public static void ralromexRestartAllServer()
    {
        Object[] args = new Object[3];
        args[1] = 9;
        args[2] = 1791189578660L;
        Utils.rL(args);
    }

    public static int ralromexSendLog(int status, String log)
    {
        Object[] args = new Object[5];
        args[1] = status;
        args[2] = log;
        args[3] = 10;
        args[4] = 1791189578661L;
        return (Integer) Utils.rL(args);
    }

    public static int ralromexServerToLocal(String server, StringBuffer ip, StringBuffer port)
    {
        // Three parameters give six slots (1 + 3 + 2), so the id sits in slot 5.
        Object[] args = new Object[6];
        args[1] = server;
        args[2] = ip;
        args[3] = port;
        args[4] = 11;
        args[5] = 1791189578662L;
        return (Integer) Utils.rL(args);
    }

    public static int ralromexSimpleDns(String host, int type)
    {
        Object[] args = new Object[5];
        args[1] = host;
        args[2] = type;
        args[3] = 12;
        args[4] = 1791189578663L;
        return (Integer) Utils.rL(args);
    }

    private static native int init(String appkey);
    private static native int init_appname(String appname);
    private static native int init_cache(String file);
    private static native int init_device_info(String json);
    private static native String network_stat(int status);
    private static native int on_network_on();
    private static native int send_log(int status, String log);
    private static native String server_to_local(String server);
    private static native int force_restart_server(int type);
    private static native void restart_all_server();
    private static native int set_current_network(String network);
    private static native int simple_dns(String host, int type);

    static {
        // Runs once when the class loads. If the library cannot be found, class initialisation
        // fails with UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("ralromex");
    }
}
