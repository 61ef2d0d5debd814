/*
 * Static helper with a single connectivity check; the private constructor stops it from being
 * instantiated.
 */
package com.norsafen.tadarusalquran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a network connection (for downloading tracks). */
final class NetworkUtil {

    private NetworkUtil() {
    }

    static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and counts as not connected; a network that exists but has
        // not finished connecting also gives false.
        return info != null && info.isConnected();
    }
}
