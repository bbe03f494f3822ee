package com.evmefen.etarab.util;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Specifies network utils
 */
public class NetworkUtils {

    /**
     * Checks whether internet connection exists
     *
     * @param context activity (to get connectivity service)
     * @return true, if connection exists and false otherwise
     */
    public static boolean isInternetConnected(Context context) {
        boolean result = true;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This only checks that some network is active. A network without real internet access
        // still counts as connected.
        if (conMgr.getActiveNetworkInfo() == null) {
            Logger.w(NetworkUtils.class, "No internet connection");
            result = false;
        }
        return result;
    }


}
