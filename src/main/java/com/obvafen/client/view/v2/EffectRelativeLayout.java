/*
 * Relative layout that handles finger-up itself: it redraws and fires its click only when the lift
 * lands inside its on-screen bounds, comparing raw screen coordinates with getLocationOnScreen
 * plus its width and height. Other touch actions go to the standard handling.
 */
package com.obvafen.client.view.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class EffectRelativeLayout extends RelativeLayout {
	
	public EffectRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			invalidate();
			if (isInsideClick(event)) {
				performClick();
			}
			// Returning without the super call keeps the base class from handling the up event, so
			// the click fires only from the check above.
			return true;
		}

		return super.onTouchEvent(event);
	}
	
	private boolean isInsideClick(MotionEvent event) {
		int[] pos = new int[2];
		getLocationOnScreen(pos);
		int left = pos[0];
		int top = pos[1];
		int right = left + getWidth();
		int bottom = top + getHeight();
		return event.getRawX() >= left
				&& event.getRawX() <= right && event.getRawY() >= top
				&& event.getRawY() <= bottom;
	}
	
}
