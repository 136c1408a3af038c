/*
 * Sends a whitelisted subset of app events to the Facebook AppEventsLogger. An event qualifies
 * only with a non-empty title and a type in SUPPORTED_TYPES. Its parameters, when present, go as
 * one string under the "parameters" key.
 */
package com.obvafen.client.tool.event;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.obvafen.client.R;
import com.obvafen.client.model.AppEvent;
import com.facebook.appevents.AppEventsLogger;

import java.util.Arrays;
import java.util.List;

public class FacebookEventListener implements AppEventManager.AppEventListener {

	private Context context;
	private static final List<Integer> SUPPORTED_TYPES = Arrays.asList(
			R.string.analytics_event_attribution,
			R.string.analytics_event_pn_opened,
			R.string.analytics_event_screen_opened,
			R.string.analytics_event_browsed_category,
			R.string.analytics_event_go_profile,
			R.string.analytics_event_go_item,
			R.string.analytics_event_go_share,
			R.string.analytics_event_go_alert,
			R.string.analytics_event_leave_rating_done,
			R.string.analytics_event_deselected_sharing_on_listing,
			R.string.analytics_event_registered_for_uni,
			R.string.analytics_event_shared_uni);

	private static final int MAX_NAME_LENGTH = 39;

	public FacebookEventListener(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onEvent(AppEvent appEvent) {
		try {
			if (appEvent != null
					&& !TextUtils.isEmpty(appEvent.getEventTitle())
					&& SUPPORTED_TYPES.contains(appEvent.getType())) {
				// The name keeps only letters, digits and spaces before the length cut, so "Shared
				// item! (uni)" becomes "Shared item uni", and a longer stripped title keeps its
				// first 39 characters.
				String name = appEvent.getEventTitle().replaceAll(
						"[^A-Za-z0-9 ]", "");
				if (name.length() > MAX_NAME_LENGTH) {
					name = name.substring(0, MAX_NAME_LENGTH);
				}
				// A new logger is created for each event from the stored context.
				AppEventsLogger logger = AppEventsLogger.newLogger(context);
				if (appEvent.getEventParameters() != null) {
					Bundle params = new Bundle();
					params.putString("parameters",
							appEvent.getPreparedEventParameters().toString());
					logger.logEvent(name, params);
				} else {
					logger.logEvent(name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
