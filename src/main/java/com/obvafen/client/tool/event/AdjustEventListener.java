/*
 * Forwards selected app events to the Adjust SDK. Each event type, an Android string resource id,
 * is looked up in a fixed table of Adjust event tokens, and types without an entry are ignored.
 * For sign-up events the signed-in user's auth id is attached as both a partner and a callback
 * parameter. Any exception thrown while building or tracking the event is caught and dropped.
 */
package com.obvafen.client.tool.event;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.obvafen.client.R;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.tool.UserInfoManager;

import java.util.HashMap;
import java.util.Map;

public class AdjustEventListener implements AppEventManager.AppEventListener {

    /**
     * Keys are R.string ids used as event types; values are the token strings passed to the
     * AdjustEvent constructor.
     */
    private static final Map<Integer,String> EVENT_TOKEN_MAP = new HashMap<Integer, String>();
    static {
        EVENT_TOKEN_MAP.put(R.string.mixpanel_event_made_offer, "hwzojy");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_listed_item, "3n9ovt");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_item_sold, "vx47d4");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_item_sold_other, "6pmup3");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_registered_social_network, "2xcwvn");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_signed_up, "5g9q8v");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_liked_item, "tm2nbl");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_followed, "cqvl7k");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_shared_item_buyer, "s06duo");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_shared_item_seller, "t7ctl3");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_performed_search, "tbq3pe");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_made_order, "szaszy");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_accepted_offer, "sq65tp");
        EVENT_TOKEN_MAP.put(R.string.analytics_event_called_seller, "l4twi0");
    }

    private Context context;

    public AdjustEventListener(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onEvent(AppEvent event) {
        try {
            // This check is the filter: unmapped types and null events lead to no Adjust call.
            if (event != null && EVENT_TOKEN_MAP.containsKey(event.getType())) {
                Map<String, String> eventParams = new HashMap<String, String>();
                if (context != null) {
                    // Only sign-up events carry a user id, and only when a context exists and the
                    // user is authenticated; other events are sent with no parameters.
                    if (event.getType() == R.string.analytics_event_signed_up) {
                        if (UserInfoManager.getInstance(context).hasAuth()){
                            eventParams.put("user_id", UserInfoManager.getInstance(context).getAuthId());
                        }
                    }
                }
                AdjustEvent adjustEvent = new AdjustEvent(EVENT_TOKEN_MAP.get(event.getType()));
                if (eventParams.size() > 0) {
                    for (Map.Entry<String, String> entry : eventParams.entrySet()) {
                        // Each parameter is added twice so it is sent both as a partner parameter
                        // and as a callback parameter.
                        adjustEvent.addPartnerParameter(entry.getKey(), entry.getValue());
                        adjustEvent.addCallbackParameter(entry.getKey(), entry.getValue());
                    }
                }

                Adjust.trackEvent(adjustEvent);
            }
        }
        catch (Exception e){}
    }

}
