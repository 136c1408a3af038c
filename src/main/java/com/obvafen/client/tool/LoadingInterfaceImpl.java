/*
 * No-op LoadingInterface: every setter ignores its argument and both queries return false, so
 * callers get a non-null object that never reports loading or shown content.
 */
package com.obvafen.client.tool;

import android.view.View;

public class LoadingInterfaceImpl implements LoadingInterface{
    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void setLoading(boolean isloading) {

    }

    @Override
    public void setLoadingMessage(String message) {

    }

    @Override
    public void setLoadingError(String error, View.OnClickListener listener) {

    }

    @Override
    public void setLoadingError(View.OnClickListener listener) {

    }

    @Override
    public void setShowContent(boolean showContent) {

    }

    @Override
    public boolean getShowContent() {
        return false;
    }
}
