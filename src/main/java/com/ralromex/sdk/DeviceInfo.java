/*
 * Gathers facts about the device and the app as strings or numbers, and GetInfo assembles them
 * into one JSON string. Most getters catch every exception and return placeholder text or zero
 * instead of throwing. A failed field therefore shows up in the JSON as text, usually starting
 * with "Exception", and the rest of the object is still built. Permission checks run before the
 * network type and the device ID are read.
 */
package com.ralromex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringFormat;

class DeviceInfo {

    /**
     * Checks the permission for this process's own pid and uid; an exception counts as not
     * granted.
     */
    private boolean checkReadPhoneStatePermission(Context context) {
        try {
            int permission = context.checkPermission("android.permission.READ_PHONE_STATE", android.os.Process.myPid(), android.os.Process.myUid());
            if (permission == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    private boolean checkAccessNetworkStatePermission(Context context) {
        try {
            int permission = context.checkPermission("android.permission.ACCESS_NETWORK_STATE", android.os.Process.myPid(), android.os.Process.myUid());
            if (permission == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    public static long getBoot() {
        long time = 0;
        try {
            // Seconds since boot, including time spent asleep. Integer division drops the
            // fraction, so 125999 ms gives 125.
            time = SystemClock.elapsedRealtime() / 1000;
        } catch (Exception e) {

        }
        return time;
    }

    public static long getFirstInstallTime(Context context)
    {
        long time = 0;
        try {
            // Milliseconds since the epoch when this package was first installed, or 0 if the
            // package lookup throws.
            time = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {

        }
        return time;
    }

    public String getNetworkType(Context context) {
        Boolean toggle = checkAccessNetworkStatePermission(context);
        // Without ACCESS_NETWORK_STATE this reports wifi rather than an unknown value.
        if (!toggle) {
            return "wifi";
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Both a missing active network and one that is not connected give none.
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                return "none";
            }

            int networkType = activeNetworkInfo.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }

            // Any type other than wifi or mobile, such as ethernet, gives other.
            return "other";
        } catch (Exception e) {
            // Errors come back as text, so the caller always gets a string.
            return "Exception Unknown network type " + e.toString();
        }
    }

    /**
     * Keys appear in the order they are put. install is in milliseconds and boot is in seconds.
     */
    public String GetInfo(Context context) {
        JSONObject object = new JSONObject();
        String json;
        try {
            object.put("model", getPhoneModel());
            object.put("os", getOS());
            object.put("screen", getScreen(context));
            object.put("android_id", getAndroidID(context));
            object.put("device_id", getDeviceID(context));
            object.put("device_name", getDeviceName(context));
            object.put("operator", getNetworkOperator(context));
            object.put("install", getFirstInstallTime(context));
            object.put("boot", getBoot());

            json = object.toString();
        } catch (JSONException e) {
            json = "{\"exception\":" + e.toString() + "}";
        }

        return json;
    }

    public String getOS() {
        // No separator is inserted, so release 13 gives Android13.
        return "Android" + android.os.Build.VERSION.RELEASE;
    }

    public String getPhoneModel() {
        return StringFormat.format(android.os.Build.BRAND, " ", android.os.Build.MODEL);
    }

    public String getScreen(Context context) {
        try {
            // Casts the context to Activity. Any other Context, such as the Application that
            // ContextHelp returns, throws here and yields 0*0. Otherwise the result is
            // width*height, for example 1080*2340.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            return display.getWidth() + "*" + display.getHeight();
        } catch (Exception e) {
            return "0*0";
        }
    }

    public String getAndroidID(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "Exception Unknown AndroidID " + e.toString();
        }
    }

    public String getDeviceID(Context context) {
        Boolean toggle = checkReadPhoneStatePermission(context);
        String imei;
        // Without READ_PHONE_STATE, a fixed text is returned instead of an ID.
        if (!toggle) {
            imei = "Unknown DeviceID NoPermission";
        } else {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
            } catch (Exception e) {
                imei = "Exception Unknown DeviceID " + e.toString();
            }
        }
        return imei;
    }

    public String getDeviceName(Context context) {
        try {
            return Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        } catch (Exception e) {
            return "Exception Unknown DeviceName " + e.toString();
        }
    }

    public String getNetworkOperator(Context context) {
        String operatorName;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operatorTmp = tm.getSimOperator();
            // An empty code maps to the fixed "none" text. Four known codes map to operator names,
            // and any other code is kept after an "Unknown Operator" prefix.
            if (operatorTmp.length() > 0) {
                if (operatorTmp.equals("46000") || operatorTmp.equals("46002"))
                    operatorName = "中国移动";
                else if (operatorTmp.equals("46003"))
                    operatorName = "中国电信";
                else if (operatorTmp.equals("46001"))
                    operatorName = "中国联通";
                else
                    operatorName = "Unknown Operator " + operatorTmp;
            } else {
                operatorName = "无";
            }
        } catch (Exception e) {
            // This also catches the case where the telephony service or the SIM operator is null.
            operatorName = "Exception Unknown Operator " + e.toString();
        }

        return operatorName;
    }
}
