package com.obvanex.appcloud.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class NetworkUtils {
    private static String logTag = "NetWork";
    private static String networkTypeName = "wifi";
    private static String proxyHost;
    private static int proxyPort;
    private static int timeout = 900;

    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            Log.i(logTag, "The net was bad!");
        } else {
            connected = true;
            Log.i(logTag, "The net was connected");
        }
        return connected;
    }

    public static String getProxyHost() {
        return proxyHost;
    }

    public static int getProxyPort() {
        return proxyPort;
    }

    public static void setNetworkTypeName(String name) {
        networkTypeName = name;
    }

    public static int getTimeout() {
        return timeout;
    }

    public static void setTimeout(int value) {
        timeout = value;
    }

    public static String getMobileNetworkType(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
            return "no";
        }
        switch (((TelephonyManager) context.getSystemService("phone")).getNetworkType()) {
            case 0:
                return "unkown";
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                return "2G";
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                return "3G";
            case 13:
                return "4G";
            default:
                return "unkown";
        }
    }
}
