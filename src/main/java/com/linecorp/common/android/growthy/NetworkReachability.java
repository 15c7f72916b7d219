package com.linecorp.common.android.growthy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network status of the device, as reported in GrowthyClientInfo.networkStatus.
 */
class NetworkReachability {

    private static Context mContext = null;

    private NetworkReachability() {
    }

    public static void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * @return NETWORK_STATUS_WIFI on Wi-Fi, NETWORK_STATUS_WLAN on any other connected network,
     * NETWORK_STATUS_OFFLINE otherwise
     */
    public static int getNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null || !info.isConnected()) {
            return GrowthyClientInfo.NETWORK_STATUS_OFFLINE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return GrowthyClientInfo.NETWORK_STATUS_WIFI;
        }
        return GrowthyClientInfo.NETWORK_STATUS_WLAN;
    }
}
