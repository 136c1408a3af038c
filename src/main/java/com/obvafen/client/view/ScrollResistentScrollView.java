package com.obvafen.client.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ScrollResistentScrollView extends ScrollView {
    private View scrollResistentView;

    public ScrollResistentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollResistentScrollView(Context context) {
        super(context);
    }

    public void setScrollResistentView(View scrollResistentView) {
        this.scrollResistentView = scrollResistentView;
    }

    /**
     * Touches inside the resistant view's visible area are not intercepted, so that child keeps
     * the gesture. The touch's raw position is compared with the global rectangle.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollResistentView == null) {
            return super.onInterceptTouchEvent(ev);
        }

        Rect r = new Rect();
        scrollResistentView.getGlobalVisibleRect(r);
        int eventX = (int) ev.getRawX();
        int eventY = (int) ev.getRawY();
        if (r.contains(eventX, eventY)) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }


}
