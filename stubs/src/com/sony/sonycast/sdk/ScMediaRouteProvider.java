/*
 * Stand-in for Sony's route provider that ships inside Tidal (a part of the host app, which can't
 * be had here): the members that the module's Wi-Fi gate reaches. It discovers only while Wi-Fi
 * is up, and follows Wi-Fi with a network callback of its own.
 */
package com.sony.sonycast.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class ScMediaRouteProvider {

    private final ConnectivityManager mConnectivityManager;

    public final ConnectivityManager.NetworkCallback wifiCallback = new WifiCallback();

    private volatile boolean discovering;

    public ScMediaRouteProvider(Context context) {
        mConnectivityManager = context.getSystemService(ConnectivityManager.class);
    }

    public boolean isWifiAvailable() {
        NetworkCapabilities caps = mConnectivityManager.getNetworkCapabilities(mConnectivityManager.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** Discovers while its callback's network is up. */
    public boolean isDiscovering() {
        return discovering;
    }

    private final class WifiCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            discovering = true;
        }

        @Override
        public void onLost(Network network) {
            discovering = false;
        }
    }
}
