package com.melleren.mainful.CustomUtilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells what kind of network the device is on.
 */
public class Connectivity
{
    /**
     * True when the active network is connected and is Wi-Fi.
     */
    public static boolean isConnectedWifi(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
