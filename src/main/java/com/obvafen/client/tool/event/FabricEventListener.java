/*
 * Logs every app event, unfiltered, to FabricLogger under the APP_EVENT source as
 * title::parameters::data, ignoring any exception such as one from a null event.
 */
package com.obvafen.client.tool.event;

import com.obvafen.client.model.AppEvent;
import com.obvafen.client.tool.FabricLogger;

public class FabricEventListener implements AppEventManager.AppEventListener {

	@Override
	public void onEvent(AppEvent appEvent) {
		try {
			FabricLogger.getInstance().log(appEvent.getContext(),
					FabricLogger.Source.APP_EVENT,
					appEvent.getEventTitle()
							+ "::"
							+ appEvent.getPreparedEventParameters()
									.toString() + "::"
							+ appEvent.getEventData());
		} catch (Exception e) {}
	}

}
