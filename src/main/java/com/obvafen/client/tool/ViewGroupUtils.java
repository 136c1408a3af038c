package com.obvafen.client.tool;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupUtils {

    /**
     * Puts newView at the place of currentView in its parent, with currentView's layout params.
     * Nothing happens when currentView has no parent.
     */
    public static void replaceView(View currentView, View newView) {
        if (!(currentView.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) currentView.getParent();
        int index = parent.indexOfChild(currentView);
        if (newView.getParent() instanceof ViewGroup) {
            ((ViewGroup) newView.getParent()).removeView(newView);
        }
        parent.removeViewAt(index);
        if (currentView.getLayoutParams() != null) {
            parent.addView(newView, index, currentView.getLayoutParams());
        } else {
            parent.addView(newView, index);
        }
    }
}
