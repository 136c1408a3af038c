// Stand-in for the Tapstream attribution SDK (2.x API), which no registry serves: it reaches no
// server, so conversion data is always answered with "no data" (null), as the SDK does offline.
package com.tapstream.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class Tapstream {

    private static Tapstream sInstance;

    private Tapstream() {
    }

    public static synchronized void create(Application app, String accountName, String developerSecret, Config config) {
        if (sInstance == null) {
            sInstance = new Tapstream();
        }
    }

    /**
     * @throws IllegalStateException before create()
     */
    public static synchronized Tapstream getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Tapstream.create() has not been called");
        }
        return sInstance;
    }

    public void getConversionData(final ConversionListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.conversionData(null);
            }
        });
    }
}
