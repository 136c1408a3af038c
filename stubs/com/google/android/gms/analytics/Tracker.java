// Stand-in for Google Analytics (play-services-analytics), which no registry serves: a Tracker
// merges its own parameters into each hit and, instead of sending it, logs it and keeps the last
// hits in memory.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final int MAX_KEPT_HITS = 50;

    private final Map<String, String> mParams = new HashMap<String, String>();
    private final LinkedList<Map<String, String>> mSentHits = new LinkedList<Map<String, String>>();

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }

    public synchronized void setScreenName(String screenName) {
        if (screenName == null) {
            mParams.remove("&cd");
        } else {
            mParams.put("&cd", screenName);
        }
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mParams);
        if (params != null) {
            hit.putAll(params);
        }
        mSentHits.add(hit);
        if (mSentHits.size() > MAX_KEPT_HITS) {
            mSentHits.removeFirst();
        }
        Log.v(GoogleAnalytics.TAG, "hit " + hit);
    }

    /**
     * The last hits passed to send, oldest first.
     */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(mSentHits);
    }
}
