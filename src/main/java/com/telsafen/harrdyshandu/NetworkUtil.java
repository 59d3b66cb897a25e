package com.telsafen.harrdyshandu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is up. AudioCacheService hands it the application context in onCreate.
 */
public final class NetworkUtil
{
    static Context context;

    public static boolean isAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
