/*
 * Holds one shared list of listeners and calls each of them, in registration order, when
 * notifyConnectionDropped or notifyConnectionReturned is invoked, for example from
 * ConnectionChangeReceiver.
 */
package com.obvafen.client.tool;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class for handling connectivity events throughout the application.
 */
public final class ConnectivityManager {
    /**
     * Duplicates are allowed, so a listener registered twice is called twice per event and
     * unregisterListener removes only one of its entries.
     */
    private List<ConnectivityManagerListener> registeredListeners = new ArrayList<>();
    private static ConnectivityManager instance;

    /**
     * Interface to use if handling connectivity changes is needed throughout the application.
     */
    public interface ConnectivityManagerListener {
        public void onConnectionDropped();
        public void onConnectionReturned();
    }

    /**
     * Created lazily on first use; the instance then lives for the rest of the process.
     */
    public static ConnectivityManager getInstance() {
        if(instance == null) {
            instance = new ConnectivityManager();
        }
        return instance;
    }

    public void registerListener(ConnectivityManagerListener listener) {
        registeredListeners.add(listener);
    }

    public void unregisterListener(ConnectivityManagerListener listener) {
        registeredListeners.remove(listener);
    }

    public void notifyConnectionDropped() {
        for(ConnectivityManagerListener listener : registeredListeners) {
            listener.onConnectionDropped();
        }
    }

    public void notifyConnectionReturned() {
        for(ConnectivityManagerListener listener : registeredListeners) {
            listener.onConnectionReturned();
        }
    }
}
