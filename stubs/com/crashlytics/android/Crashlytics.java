// Stand-in for the Crashlytics crash-reporting SDK, which no registry serves: sends nothing, writes
// the log lines and caught exceptions to logcat.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Crashlytics sInstance = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    private Crashlytics() {
    }

    public static Crashlytics getInstance() {
        return sInstance;
    }

    public static void log(String msg) {
        sInstance.core.log(msg);
    }

    public static void log(int priority, String tag, String msg) {
        sInstance.core.log(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }
}
