/*
 * Listens for connectivity-change broadcasts from construction onward and, on each one, posts
 * either an internet-available or a no-connection notification to the default NotificationCenter,
 * so other code can react by notification name instead of handling the broadcast.
 */
package com.lorvirix.cortex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvirix.cortex.localnotifications.NotificationCenter;

public class NetworkConnectivityManager {

    public Context context;
    public ConnectivityManager connectivitiyManager;
    public BroadcastReceiver networkStateReceiver;

    public NetworkConnectivityManager(Context context) {
        // Only the application context is kept and used to register the receiver.
        this.context = context.getApplicationContext();
        this.connectivitiyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo netInfo = connectivitiyManager.getActiveNetworkInfo();
                // A network that is still connecting counts as available, and no active network
                // counts as unavailable.
                boolean isNetworkAvailable = (netInfo != null && netInfo.isConnectedOrConnecting());
                String note = isNetworkAvailable? "kMDNotificationNetworkReachabilityInternetConnectionAvailable" :
                        "kMDNotificationNetworkReachabilityNoInternetConnection";
                NotificationCenter.defaultCenter().postNotification(note, null);
            }
        };
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(networkStateReceiver, intentFilter);
    }

}
