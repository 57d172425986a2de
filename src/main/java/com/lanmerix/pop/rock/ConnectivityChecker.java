package com.lanmerix.pop.rock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and whether on Wi-Fi. PlayerApplication hands it the
 * application context once, so callers need no Context.
 */
public class ConnectivityChecker {

    /**
     * Set once from PlayerApplication.onCreate; a check made before that throws a
     * NullPointerException.
     */
    private static Context context;

    public static void setContext(Context context) {
        ConnectivityChecker.context = context;
    }

    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        // No active network counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // A connected network of any other type, such as mobile data, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
