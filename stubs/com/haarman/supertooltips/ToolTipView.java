// Stand-in for the SuperToolTips library (com.haarman package, 2.x API), which no registry serves:
// a tooltip shown in a ToolTipRelativeLayout, centred on its anchor view, below it when forced or
// when there is no room above.
package com.haarman.supertooltips;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToolTipView extends LinearLayout implements ViewTreeObserver.OnPreDrawListener {

    private static final int PADDING_DP = 8;
    private static final int CORNER_DP = 4;
    private static final int SHADOW_DP = 4;

    private final ToolTip mToolTip;
    private final View mAnchor;

    ToolTipView(Context context, ToolTip toolTip, View anchor) {
        super(context);
        mToolTip = toolTip;
        mAnchor = anchor;

        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(toolTip.mColor);
        background.setCornerRadius(CORNER_DP * density);
        ViewCompat.setBackground(this, background);
        if (toolTip.mShadow) {
            ViewCompat.setElevation(this, SHADOW_DP * density);
        }

        View content = toolTip.mContentView;
        if (content == null) {
            TextView text = new TextView(context);
            text.setText(toolTip.mText);
            int padding = (int) (PADDING_DP * density);
            text.setPadding(padding, padding, padding, padding);
            content = text;
        } else if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        addView(content);

        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    public boolean onPreDraw() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        View parent = (View) getParent();
        if (parent == null) {
            return true;
        }
        int[] parentLocation = new int[2];
        int[] anchorLocation = new int[2];
        parent.getLocationOnScreen(parentLocation);
        mAnchor.getLocationOnScreen(anchorLocation);
        int anchorLeft = anchorLocation[0] - parentLocation[0];
        int anchorTop = anchorLocation[1] - parentLocation[1];

        float x = anchorLeft + (mAnchor.getWidth() - getWidth()) / 2f;
        x = Math.max(0, Math.min(x, parent.getWidth() - getWidth()));
        boolean below = mToolTip.mForceShowBelow || anchorTop < getHeight();
        // The tooltip is placed at once and has no pointer arrow, unlike SuperToolTips, which
        // draws an arrow toward the anchor and animates the tooltip in.
        setX(x);
        setY(below ? anchorTop + mAnchor.getHeight() : anchorTop - getHeight());
        return true;
    }

    public void remove() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }
}
