// Stand-in for the Crashlytics crash-reporting SDK, which no registry serves: the core kit sends no
// reports; log lines, custom keys and user data go to logcat.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "CrashlyticsCore";

    public void log(String msg) {
        log(Log.DEBUG, TAG, msg);
    }

    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }

    public void setString(String key, String value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    public void setUserName(String name) {
        Log.d(TAG, "user name = " + name);
    }

    public void setUserIdentifier(String identifier) {
        Log.d(TAG, "user id = " + identifier);
    }
}
