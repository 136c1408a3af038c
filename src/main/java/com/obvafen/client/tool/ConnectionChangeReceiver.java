/*
 * Turns connectivity broadcasts into calls on the ConnectivityManager singleton, which forwards
 * them to its registered listeners.
 */
package com.obvafen.client.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class to handle connection changes as a broadcast receiver
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When the broadcast carries extras, the "noConnectivity" flag decides a drop; otherwise
        // an actual internet check decides.
        if(intent != null && intent.getExtras() != null) {
            if(intent.getExtras().getBoolean("noConnectivity", false)) {
                ConnectivityManager.getInstance().notifyConnectionDropped();
            } else if(com.zenvavo.common.util.Utils.hasInternet(context)) {
                ConnectivityManager.getInstance().notifyConnectionReturned();
            }
        } else {
            if(!com.zenvavo.common.util.Utils.hasInternet(context)) {
                ConnectivityManager.getInstance().notifyConnectionDropped();
            } else {
                ConnectivityManager.getInstance().notifyConnectionReturned();
            }
        }
    }
}
