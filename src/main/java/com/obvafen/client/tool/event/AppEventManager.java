/*
 * Process-wide hub that fans app events out to registered listeners, such as the Adjust, Facebook
 * and Google Analytics listeners, and sends screen views to Google Analytics. The createEvent
 * overloads build an AppEvent from a type id, an optional data string and a context. They then
 * deliver it synchronously to each listener in registration order. sendScreenEvent bypasses the
 * listeners and uses the application's GA trackers directly.
 */
package com.obvafen.client.tool.event;

import android.content.Context;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.AppEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class AppEventManager {

	private static AppEventManager instance;

	public interface AppEventListener {
		public void onEvent(AppEvent appEvent);
	}

	private List<AppEventListener> eventListenerList;

	private AppEventManager() {
		eventListenerList = new ArrayList<AppEventListener>();
	}

	public static AppEventManager getInstance() {
		if (instance == null) {
			instance = new AppEventManager();
		}
		return instance;
	}

	public void registerListener(AppEventListener listener) {
		// No duplicate check: a listener added twice receives each event twice.
		eventListenerList.add(listener);
	}

	public void createEvent(int eventType, Context context) {
		createEvent(eventType, null, context);
	}

	public void createEvent(AppEvent appEvent) {

		// A null event is dropped silently; a listener that throws stops delivery to the listeners
		// registered after it.
		if (appEvent != null) {
			for (AppEventListener listener : eventListenerList) {
				listener.onEvent(appEvent);
			}
		}
	}

	public void createEvent(int eventType, String eventData, Context context) {

		AppEvent appEvent = AppEvent.createEvent(eventType, context);
		if (eventData != null) {
			appEvent.putEventData(eventData);
		}
		createEvent(appEvent);

	}
	
	public void sendScreenEvent(Context context, int event){
		try {
			VizaarApplication application = (VizaarApplication) context
					.getApplicationContext();
			for (Tracker tracker : application.getGATrackers()) {
				// Each tracker gets the resolved resource string as its screen name before its
				// screen-view hit; errors, including a context whose application is not
				// VizaarApplication, are only printed.
				tracker.setScreenName(context.getString(event));
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
