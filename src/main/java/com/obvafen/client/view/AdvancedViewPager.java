/*
 * Both touch entry points read one flag: while it is false the pager neither intercepts drags from
 * its pages nor consumes touches; while it is true the stock ViewPager handling runs.
 */
package com.obvafen.client.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by swipe can be switched off; pages then change only through
 * setCurrentItem.
 */
public class AdvancedViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public AdvancedViewPager(Context context) {
        super(context);
    }

    public AdvancedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, the superclass is skipped entirely, so no drag is ever started.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }
}
