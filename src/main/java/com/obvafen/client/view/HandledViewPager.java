package com.obvafen.client.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable pages. Pinch gestures on a page can leave ViewPager with a pointer index
 * that no longer exists, which makes MotionEvent throw IllegalArgumentException; such events are
 * dropped here instead of crashing the gallery.
 */
public class HandledViewPager extends ViewPager {

    public HandledViewPager(Context context) {
        super(context);
    }

    public HandledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
