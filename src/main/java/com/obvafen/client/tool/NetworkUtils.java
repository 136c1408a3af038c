/*
 * Static helpers for checking connectivity and for building a user agent string from a resource
 * template.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.obvafen.client.R;

public class NetworkUtils {
    /**
     * True when there is an active network that is connected or connecting; no active network
     * gives false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Fills the template with the OS release, app version, app version code and device name, using
     * an empty name when it is unknown. Any exception leaves the result null.
     */
    public static String getUserAgent(Context ctx) {
        String version = null;
        try {
            String deviceName = Utils.getDeviceName();
            if (deviceName == null) deviceName = new String();

            version = String.format(ctx.getString(R.string.rest_client_user_agent), Build.VERSION.RELEASE, Utils.getAppVersion(ctx), Utils.getAppVersionCode(ctx), deviceName);
        } catch (Exception e) {
        }
        return version;
    }
}
