/*
 * Static connectivity helpers plus static network settings shared across the app: proxy host and
 * port, a timeout value and a network type name. isNetworkConnected tests the active network
 * through ConnectivityManager. getMobileNetworkType maps the telephony network type to a
 * generation label.
 */
package com.obvanex.appcloud.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class NetworkUtils {
    private static String logTag = "NetWork";
    private static String networkTypeName = "wifi";
    /**
     * While this stays null, UpdateDownloadTask configures no proxy.
     */
    private static String proxyHost;
    private static int proxyPort;
    private static int timeout = 900;

    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        // No active network and an active network that is not connected both count as offline.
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
        // The availability check covers whichever network is active, but the label below comes
        // from the telephony radio, so on Wi-Fi it still describes the cellular network type.
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
            return "no";
        }
        switch (((TelephonyManager) context.getSystemService("phone")).getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "unkown";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            // Any type not listed above, including newer ones, falls back to "unkown".
            default:
                return "unkown";
        }
    }
}
