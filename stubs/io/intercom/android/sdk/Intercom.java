// Stand-in for the Intercom messaging SDK (3.x API), which no registry serves: nothing is sent; the
// registered user is written to logcat.
package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {

    private static final String TAG = "Intercom";
    private static final Intercom sClient = new Intercom();

    private Intercom() {
    }

    public static Intercom client() {
        return sClient;
    }

    public void registerIdentifiedUser(Registration registration) {
        if (registration == null || registration.getUserId() == null) {
            Log.w(TAG, "registration without a user id ignored");
            return;
        }
        Log.d(TAG, "identified user " + registration.getUserId());
    }
}
