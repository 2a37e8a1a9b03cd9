/*
 * Reports whether the device has an active network that is connected, asking the connectivity
 * service through the application instance.
 */
package com.calvezo.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvezo.app.CalveZoTV;

/**
 * A util class for retrieve connection info
 *
 */

public class ConnectionInfoTools {
    /**
     * Check network connectivity
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) CalveZoTV.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // When there is no active network the result is null, which counts as offline, as does a
        // network that exists but is not connected yet.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
