/*
 * Converts incoming push extras into Push objects and offers them to registered listeners until
 * one consumes them. obtainMessage builds the Push from a Bundle, and notify dispatches it. A
 * lazily created single instance holds the listener list that register, unregister and notify
 * share. doVibrate is a separate helper that vibrates the device.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;

import com.obvafen.client.model.v2.Push;
import com.obvafen.client.model.v2.PushPayload;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationProcessManager {

    public static interface NotificationManagerListener {
        /**
         * Returns true if the listener consumed the push,
         * which stops it from being passed to other listeners.
         *
         * Listeners registered last are asked first.
         * */
        boolean onHandleNotification(Push push);
    }

    private ObjectMapper mapper;
    private static NotificationProcessManager instance;
    /**
     * A copy-on-write list, so registering or unregistering while notify runs does not disturb an
     * iteration in progress.
     */
    private List<NotificationManagerListener> registeredListeners;

    private NotificationProcessManager() {
        registeredListeners = new CopyOnWriteArrayList<>();
        mapper = new ObjectMapper();
    }

    public static NotificationProcessManager getInstance() {
        if (instance == null) {
            instance = new NotificationProcessManager();
        }
        return instance;
    }

    public void registerListener(NotificationManagerListener listener) {
        registeredListeners.add(listener);
    }

    public void unregisterListener(NotificationManagerListener listener) {
        registeredListeners.remove(listener);
    }

    public boolean notify(Push push) {
        boolean result = false;
        if (push != null) {
            // Snapshot, then reverse: with A registered before B, B sees the push first, and A is
            // never asked if B returns true.
            List<NotificationManagerListener> listeners = new ArrayList<>(registeredListeners);
            Collections.reverse(listeners);
            for (NotificationManagerListener listener : listeners) {
                if (listener.onHandleNotification(push)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public Push obtainMessage(Bundle extras) {
        Push res = null;
        PushPayload pp = null;
        // Without a "p" entry there is nothing to parse, and null is returned.
        if (extras != null && extras.containsKey("p")) {
            try {
                // If the payload fails to parse, the exception is printed and null is returned.
                // Badge, sound and image URL are copied only when their keys exist.
                pp = PushPayload.createFrom(extras.getString("p"));
                res = new Push();
                res.setAlert(extras.getString("alert"));
                res.setPayload(pp);
                if (extras.containsKey("badge")) {
                    res.setBadge(extras.getInt("badge"));
                }
                if (extras.containsKey("sound")) {
                    res.setSound(extras.getString("sound"));
                }
                if (extras.containsKey("displayImageUrl")) {
                    res.setDisplayImageUrl(extras.getString("displayImageUrl"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public static void doVibrate(Context context) {
        final Vibrator vibrator = (android.os.Vibrator) context.getSystemService("vibrator");
        // Vibrates for 500 milliseconds on a new thread instead of the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                vibrator.vibrate(500);
            }
        }).start();
    }
}
