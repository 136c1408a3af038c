// Stand-in for the Kahuna marketing-push SDK, which no registry serves: the user credentials
// (key/value pairs such as user_id) given to Kahuna.login.
package com.kahuna.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class IKahunaUserCredentials {

    private final Map<String, String> mCredentials = new LinkedHashMap<String, String>();

    IKahunaUserCredentials() {
    }

    public synchronized void add(String key, String value) {
        if (key != null && value != null && !value.isEmpty()) {
            mCredentials.put(key, value);
        }
    }

    synchronized boolean isEmpty() {
        return mCredentials.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return mCredentials.toString();
    }
}
