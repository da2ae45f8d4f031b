/*
 * Static checks on the active network from ConnectivityManager. Each call reads the current state,
 * and a missing service or network makes every check false.
 */
package com.dormetia.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The state of the device's network, from ConnectivityManager.
 */
public class Connectivity {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Connected or about to be.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // A network still connecting counts here, unlike isConnected.
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Connected through Wi-Fi, Ethernet or a mobile network faster than 2G.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any type other than mobile passes here, not only Wi-Fi and Ethernet.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Only the listed 2G subtypes are slow. Every other subtype, unknown included, counts as
        // fast, so EDGE gives false and LTE gives true.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }
}
