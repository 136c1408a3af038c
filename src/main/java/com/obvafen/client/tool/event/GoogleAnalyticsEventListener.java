/*
 * Reports app events to each Google Analytics tracker of the application, but only while the user
 * is authenticated. GoogleAnalyticsEvent instances supply their own category, action and label.
 * Other events use the title as category, the fixed action "UserID" and the user's auth id as
 * label. reportEvent builds one event hit per tracker.
 */
package com.obvafen.client.tool.event;

import android.content.Context;

import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.tool.UserInfoManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsEventListener implements AppEventManager.AppEventListener {

	private Context context;
	private static final String GA_EVENT_ACTION = "UserID";

	public GoogleAnalyticsEventListener(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onEvent(AppEvent appEvent) {

		try {
			if (appEvent != null && context != null) {
				// Anonymous users produce no hits at all.
				if (UserInfoManager.getInstance(context).hasAuth()) {

					String eventCategory;
					if (appEvent instanceof GoogleAnalyticsEvent) {
						GoogleAnalyticsEvent event = (GoogleAnalyticsEvent) appEvent;
						reportEvent(event.getCategory(), event.getAction(),
								event.getLabel(), null);
					} else {
						eventCategory = appEvent.getEventTitle();
						if (appEvent.getEventParameters() != null) {
							// Browsed-category and screen-opened events get their parameter
							// appended, e.g. title "Browsed category" with category "cars" becomes
							// "Browsed category - cars".
							if (appEvent.getType() == R.string.analytics_event_browsed_category
									&& appEvent.getEventParameters()
											.containsKey("category")) {
								eventCategory += " - "
										+ (String) appEvent
												.getEventParameters().get(
														"category");
							} else if (appEvent.getType() == R.string.analytics_event_screen_opened
									&& appEvent.getEventParameters()
											.containsKey("screen")) {
								eventCategory += " - "
										+ (String) appEvent
												.getEventParameters().get(
														"screen");
							}
						}

						reportEvent(eventCategory, GA_EVENT_ACTION,
								UserInfoManager.getInstance(context)
										.getAuthId(), null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reportEvent(String eventCategory, String action,
			String label, Long value) {
		VizaarApplication appEvent = (VizaarApplication) context
				.getApplicationContext();

		for (Tracker tracker : appEvent.getGATrackers()) {
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory(eventCategory).setAction(action)
					.setLabel(label);
			// Both callers pass null, so hits never carry a value.
			if (value != null) {
				eventBuilder.setValue(value);
			}
			tracker.send(eventBuilder.build());
		}
	}
}
