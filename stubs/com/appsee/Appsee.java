// Stand-in for the Appsee session-recording SDK, which no registry serves: records nothing, only
// starts a local session and tells the listeners about it.
package com.appsee;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Appsee {

    private static final List<AppseeListener> sListeners = new CopyOnWriteArrayList<AppseeListener>();
    private static String sSessionId;

    private Appsee() {
    }

    public static void addAppseeListener(AppseeListener listener) {
        if (listener != null) {
            sListeners.add(listener);
        }
    }

    public static void start(String apiKey) {
        synchronized (Appsee.class) {
            if (sSessionId != null) {
                return;
            }
            sSessionId = UUID.randomUUID().toString();
        }
        AppseeSessionStartInfo info = new AppseeSessionStartInfo();
        for (AppseeListener listener : sListeners) {
            listener.onAppseeSessionStarted(info);
        }
    }

    /**
     * Returns an id that links the current session to the named third-party service; null before
     * start().
     */
    public static synchronized String generate3rdPartyId(String systemName, boolean isPersistent) {
        if (sSessionId == null) {
            return null;
        }
        return UUID.nameUUIDFromBytes((systemName + ":" + sSessionId).getBytes()).toString();
    }
}
