// Stand-in for the Kahuna marketing-push SDK, which no registry serves: nothing is sent; the
// logged-in user is kept in memory and events go to logcat.
package com.kahuna.sdk;

import android.util.Log;

public class Kahuna {

    private static final String TAG = "Kahuna";
    private static final Kahuna sInstance = new Kahuna();

    private IKahunaUserCredentials mLoggedInUser;

    private Kahuna() {
    }

    public static Kahuna getInstance() {
        return sInstance;
    }

    public IKahunaUserCredentials createUserCredentials() {
        return new IKahunaUserCredentials();
    }

    /**
     * @throws EmptyCredentialsException when no credential was added
     */
    public synchronized void login(IKahunaUserCredentials credentials) {
        if (credentials == null || credentials.isEmpty()) {
            throw new EmptyCredentialsException("Credentials are empty");
        }
        mLoggedInUser = credentials;
        Log.d(TAG, "login " + credentials);
    }

    public synchronized void logout() {
        mLoggedInUser = null;
        Log.d(TAG, "logout");
    }

    public synchronized void trackEvent(String event) {
        Log.d(TAG, "event " + event + (mLoggedInUser != null ? " for " + mLoggedInUser : ""));
    }
}
