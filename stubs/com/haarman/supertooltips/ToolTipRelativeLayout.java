// Stand-in for the SuperToolTips library (com.haarman package, 2.x API), which no registry serves:
// the layout, laid over the screen, in which tooltips are shown next to their anchor views.
package com.haarman.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTipView showToolTipForView(ToolTip toolTip, View anchor) {
        ToolTipView toolTipView = new ToolTipView(getContext(), toolTip, anchor);
        addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return toolTipView;
    }
}
