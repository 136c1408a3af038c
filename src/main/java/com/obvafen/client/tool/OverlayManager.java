/*
 * Decides when in-app overlays should appear and notifies the listeners registered for each
 * overlay type. getOverlaysInfo fetches the overlay list and, for priority-ordered types that have
 * listeners and are marked to show, schedules a main-thread callback once each overlay's delay
 * since session start has passed. registerOverlayListener does the same scheduling for one
 * listener against the list already held. markOverlayAsShown clears the show flag so later
 * registrations schedule nothing, and the remaining methods forward status and rate-us reports to
 * the web service.
 */
package com.obvafen.client.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvafen.client.activity.QATools;
import com.obvafen.client.model.OverlayInsertion;
import com.obvafen.client.model.api.Overlay;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OverlayManager {
    /**
     * Types are scheduled in this order when a new list arrives; types not listed here are never
     * scheduled by getOverlaysInfo.
     */
    private static final List<String> PRIORITIZE_ORDER_OF_OVERLAYS = Arrays.asList(new String[]{
            "sellerofferstate",
            "buyerofferstate",
            "offerstate",
            "rateus"
    });

    private static OverlayManager instance;
    public List<Overlay> overlayList;
    private Map<String, ArrayList<OverlayListener>> overlayListeners = new HashMap<>();
    private Context context;
    /**
     * Bound to the main looper, so every overlay callback runs on the UI thread, whichever thread
     * posted it.
     */
    private Handler handler;

    private OverlayManager(Context context) {
        this.context = context;
        this.overlayList = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The Context from the first call is kept and used for the session-start lookups in
     * registerOverlayListener.
     */
    public static OverlayManager getInstance(Context context) {
        if (instance == null) {
            instance = new OverlayManager(context);
        }
        return instance;
    }

    public void getOverlaysInfo(final Context context) {
        // When the QA overlay switch is off, no request is made and the current list is kept.
        if (QATools.isOverlaysEnabled()) {
            WebService.getInstance(context).getOverlays(new DataRequestCallback<List<Overlay>>() {
                @Override
                public void onWebServiceResult(List<Overlay> result) {
                    OverlayManager.this.overlayList = result;
                    for (String overlayType : OverlayManager.PRIORITIZE_ORDER_OF_OVERLAYS) {
                        final Overlay overlay = hasOverlay(overlayType);
                        if (overlay != null && overlayListeners.containsKey(overlay.getType())) {
                            if (overlay.isShow()) {
                                // The delay is in seconds and counts from session start. A 30 s
                                // overlay in a session that started 12 s ago posts after 18000 ms,
                                // and one whose session started 40 s ago posts at once because of
                                // the zero clamp.
                                long deltaDelay = Math.max(0, overlay.getDelay() * 1000
                                        - (System.currentTimeMillis() - PreferencesHelper.getSessionStartTime(context)));
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        reportOverlayShouldAppear(overlay.getType());
                                    }
                                }, deltaDelay);
                            }
                        }
                    }
                }

                @Override
                public void onWebServiceException(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    public int getDelayForOverlay(String overlayType) {
        // Integer.MAX_VALUE signals that no overlay of this type is known.
        int delay = Integer.MAX_VALUE;
        for (Overlay overlay: overlayList) {
            if (overlay.getType().equals(overlayType)) {
                delay = overlay.getDelay();
                break;
            }
        }

        return delay;
    }

    /**
     * Returns the first overlay of the given type, or null when none is in the current list.
     */
    public Overlay hasOverlay(String overlayType) {
        Overlay overlay = null;
        for (Overlay overlayItem : overlayList) {
            if (overlayItem.getType().equals(overlayType)) {
                overlay = overlayItem;
                break;
            }
        }
        return overlay;
    }

    public void fireOverlay(Activity activity, String overlayType, DataRequestCallback<JSONObject> callback) {
        WebService.getInstance(activity).shouldShowOverlay(overlayType, callback);
    }

    public synchronized void updateOverlayStatus(Context context, OverlayInsertion overlayInsertion) {
        // Sends the update with a callback that ignores both success and failure.
        updateOverlayStatus(context, overlayInsertion, new DataRequestCallback<JSONObject>() {
            @Override
            public void onWebServiceResult(JSONObject result) {

            }

            @Override
            public void onWebServiceException(Exception e) {

            }
        });
    }

    public synchronized void updateOverlayStatus(Context context, OverlayInsertion overlayInsertion, DataRequestCallback<JSONObject> callback) {
        WebService.getInstance(context).updateOverlay(overlayInsertion, callback);
    }

    /**
     * Clears the show flag on every overlay of this type, so later registrations for it schedule
     * nothing until a new list is fetched.
     */
    public synchronized void markOverlayAsShown(String overlayType) {
         for (Overlay overlay : overlayList) {
            if (overlay.getType().equals(overlayType)) {
                overlay.setShow(false);
            }
        }
    }

    public void postReviewIfNeeded(Context context) {
        Date beforeDate = PreferencesHelper.getAppGoneForReviewTime(context);
        Date newDate = new Date();
        if (beforeDate != null) {
            // The absolute gap between the stored time and now, in milliseconds, divided by 1440;
            // for example, a gap of 2,880,000 ms gives 2000.
            long delay = Math.abs(beforeDate.getTime() - newDate.getTime()) / (60 * 24);
            OverlayInsertion.InsertionProperties properties = new OverlayInsertion.RateUsInsertionProperties("rate", delay);
            OverlayInsertion insertion = new OverlayInsertion("rateus", properties);

            updateOverlayStatus(context, insertion);
            // Clearing the stored time means the rate-us report goes out once per stored time;
            // with no stored time, nothing is sent.
            PreferencesHelper.setAppGoneForReviewTime(context, null);
        }
    }

    protected void reportOverlayShouldAppear(String overlayType) {
        // Calls every listener of the type in registration order; listeners are appended without a
        // duplicate check, so one registered twice is called twice.
        if (overlayListeners.get(overlayType) != null) {
            for (OverlayListener listener : overlayListeners.get(overlayType)) {
                listener.onOverlayShouldAppear(overlayType);
            }
        }
    }

    public void registerOverlayListener(final String overlayType, final OverlayListener listener) {
        if (overlayListeners.get(overlayType) == null) {
            ArrayList<OverlayListener> overlays = new ArrayList<>();
            overlayListeners.put(overlayType, overlays);
        }
        overlayListeners.get(overlayType).add(listener);

        final Overlay overlay = hasOverlay(overlayType);
        if (overlay != null && overlay.isShow()) {
            long deltaDelay = Math.max(0, overlay.getDelay() * 1000
                    - (System.currentTimeMillis() - PreferencesHelper.getSessionStartTime(context)));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecks registration when the delay ends, so unregistering before then
                    // cancels the callback for this listener.
                    if (overlayListeners.containsKey(overlayType) &&
                            overlayListeners.get(overlayType) != null &&
                            overlayListeners.get(overlayType).contains(listener)) {
                        listener.onOverlayShouldAppear(overlayType);
                    }

                }
            }, deltaDelay);
        }
    }

    /**
     * Unknown types are ignored, and the emptied list stays in the map after its last listener is
     * removed.
     */
    public void unregisterOverlayListener(String overlayType, OverlayListener listener) {
        if (overlayListeners.get(overlayType) != null) {
            overlayListeners.get(overlayType).remove(listener);
        }
    }

    public interface OverlayListener {
        void onOverlayShouldAppear(String overlayType);
    }
}
