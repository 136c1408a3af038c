// Stand-in for the SuperToolTips library (com.haarman package, 2.x API), which no registry serves:
// what a tooltip shows and how.
package com.haarman.supertooltips;

import android.graphics.Color;
import android.view.View;

public class ToolTip {

    String mText;
    int mColor = Color.WHITE;
    boolean mShadow = true;
    boolean mForceShowBelow;
    View mContentView;

    public ToolTip() {
    }

    public ToolTip withText(String text) {
        mText = text;
        return this;
    }

    public ToolTip withColor(int color) {
        mColor = color;
        return this;
    }

    public ToolTip withShadow(boolean shadow) {
        mShadow = shadow;
        return this;
    }

    public ToolTip withForceShowBelow(boolean forceShowBelow) {
        mForceShowBelow = forceShowBelow;
        return this;
    }

    /**
     * The view shown inside the tooltip instead of the text.
     */
    public ToolTip withContentView(View contentView) {
        mContentView = contentView;
        return this;
    }
}
