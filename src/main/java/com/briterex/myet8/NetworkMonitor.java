package com.briterex.myet8;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkMonitor {
    boolean shouldRun = false;
    boolean hasNetwork = false;
    Thread mThread;

    public NetworkMonitor(Context ctx, NetworkMonitorCallback callback){

        boolean isWifiConn = false, isMobileConn = false, isEthernetConn = false;

        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] all = connMgr.getAllNetworks();
        // Results are OR-ed across all networks, so one connected network of a type marks that
        // type connected.
        for (Network n : all) {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(n);
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifiConn |= networkInfo.isConnected();
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                isMobileConn |= networkInfo.isConnected();
            }
            // TYPE_ETHERNET = 9
            if (networkInfo.getType() == 9) {
                isEthernetConn |= networkInfo.isConnected();
            }
        }
        Log.i("NetworkMonitor","isWifiConn = " + isWifiConn + ", isMobileConn = " + isMobileConn + ", isEthernetConn = " + isEthernetConn );

        // Callback fires only here, synchronously inside the constructor, and only when no network
        // is connected.
        if (!isWifiConn && !isMobileConn && !isEthernetConn){
            Log.i("NetworkMonitor", "no network");
            hasNetwork = false;
            callback.callback();
        }else{
            hasNetwork = true;
        }
    }


    public void run() {
        shouldRun = true;
        mThread.start();
    }

    /**
     * Only clears the flag; the thread is not interrupted or joined.
     */
    public void stop() {
        shouldRun = false;
    }

    /**
     * Value comes from the constructor's one-time check and is not refreshed later.
     */
    public boolean hasNetwork() {
        return hasNetwork;
    }
}
