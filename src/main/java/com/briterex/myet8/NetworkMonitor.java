package com.briterex.myet8;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkMonitor {
    volatile boolean shouldRun = false;
    volatile boolean hasNetwork = false;
    Thread mThread;
    Context mContext;
    NetworkMonitorCallback mCallback;

    public NetworkMonitor(Context ctx, NetworkMonitorCallback callback){
        mContext = ctx;
        mCallback = callback;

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
            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                isEthernetConn |= networkInfo.isConnected();
            }
        }
        Log.i("NetworkMonitor","isWifiConn = " + isWifiConn + ", isMobileConn = " + isMobileConn + ", isEthernetConn = " + isEthernetConn );

        // Callback fires here, synchronously inside the constructor, only when no network is
        // connected; run() calls it again each time the network is lost.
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
        mThread = new Thread() {
            @Override
            public void run() {
                // checks again every second until stop()
                while (shouldRun) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    boolean hadNetwork = hasNetwork;
                    hasNetwork = new NetworkMonitor(mContext, new NetworkMonitorCallback() {
                        @Override
                        public void callback() {
                        }
                    }).hasNetwork();
                    if (hadNetwork && !hasNetwork && shouldRun) {
                        mCallback.callback();
                    }
                }
            }
        };
        mThread.start();
    }

    /**
     * Only clears the flag; the thread ends at its next check and is not interrupted or joined.
     */
    public void stop() {
        shouldRun = false;
    }

    /**
     * Value comes from the constructor's check, refreshed every second while run() monitors.
     */
    public boolean hasNetwork() {
        return hasNetwork;
    }
}
