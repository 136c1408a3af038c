// Stand-in for Google Analytics (play-services-analytics), which no registry serves: hands out
// Trackers that send nothing over the network and notes activity starts and stops in logcat.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    static final String TAG = "GAv4";

    private static GoogleAnalytics sInstance;

    private int mStartedActivities;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public synchronized void reportActivityStart(Activity activity) {
        mStartedActivities++;
        Log.v(TAG, "activity start " + activity.getClass().getSimpleName() + ", started: " + mStartedActivities);
    }

    public synchronized void reportActivityStop(Activity activity) {
        if (mStartedActivities > 0) {
            mStartedActivities--;
        }
        Log.v(TAG, "activity stop " + activity.getClass().getSimpleName() + ", started: " + mStartedActivities);
    }
}
