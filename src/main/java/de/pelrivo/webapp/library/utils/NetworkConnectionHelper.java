/*
 * Reports whether the active network uses Wi-Fi by looking up that network's capabilities through
 * ConnectivityManager.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Answers questions about the device's current network connection.
 */
public class NetworkConnectionHelper {

    /**
     * isConnectedViaWiFi
     * @param context any context
     * @return true when the active network uses Wi-Fi; false without an active network
     */
    public static boolean isConnectedViaWiFi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork needs API level 23 and the ACCESS_NETWORK_STATE permission.
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // The capabilities can be null if the network went away between the two calls; that case
        // counts as not Wi-Fi.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
