package com.zalrefen.songs.ikhits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the download cache. The cache service hands it a context when it starts;
 * until then there is no connection.
 */
public final class ConnectivityCheck {

    /**
     * Holds the application context only, so a service or activity passed in is not kept alive.
     */
    private static Context context;

    private ConnectivityCheck() {
    }

    static void setContext(Context newContext) {
        context = newContext.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        // Without a context there is no manager, and every check then reports no connection.
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    public static boolean isConnected() {
        final ConnectivityManager manager = manager();
        final NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** Downloads for the cache wait for a network that is not metered. */
    public static boolean isCachingAllowed() {
        // isConnected is true only when the manager exists, so the second call to manager() cannot
        // return null here.
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
