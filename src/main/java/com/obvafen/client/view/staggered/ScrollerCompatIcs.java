package com.obvafen.client.view.staggered;

import android.annotation.TargetApi;
import android.widget.Scroller;

/**
 * The Class ScrollerCompatIcs.
 */
class ScrollerCompatIcs {
	
	/**
	 * Gets the curr velocity.
	 *
	 * @param scroller the scroller
	 * @return the curr velocity
	 */
	@TargetApi(14)
	public static float getCurrVelocity(Scroller scroller) {
		// Scroller.getCurrVelocity exists only from API 14, so callers must check the version
		// first.
		return scroller.getCurrVelocity();
	}
}
