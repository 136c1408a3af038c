/*
 * Sends app events to Kahuna by name, using a table that maps only the called-seller event type;
 * every other type is ignored, and exceptions from the SDK are swallowed.
 */
package com.obvafen.client.tool.event;

import android.content.Context;

import com.obvafen.client.R;
import com.obvafen.client.model.AppEvent;
import com.kahuna.sdk.Kahuna;

import java.util.HashMap;
import java.util.Map;

public class KahunaEventListener implements AppEventManager.AppEventListener {

    private static final Map<Integer, String> EVENT_TOKEN_MAP = new HashMap<Integer, String>();

    static {
        EVENT_TOKEN_MAP.put(R.string.analytics_event_called_seller,
                "called-seller");

    }

    private Context context;

    public KahunaEventListener(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onEvent(AppEvent appEvent) {

        try {
            if (appEvent != null
                    && EVENT_TOKEN_MAP.containsKey(appEvent.getType())) {
                // The SDK's shared instance is fetched on each event, and the event is tracked by
                // its mapped name alone, with no parameters.
                Kahuna kahunaInstance = Kahuna.getInstance();
                kahunaInstance.trackEvent(EVENT_TOKEN_MAP.get(appEvent
                        .getType()));
            }
        } catch (Exception e) {

        }
    }

}
