/*
 * Contract for a view that switches between loading, error and content states, with an optional
 * message and a click listener for the error state.
 */
package com.obvafen.client.tool;

import android.view.View;

public interface LoadingInterface {

    public void setLoadingMessage(String message);

    public void setLoading(boolean isloading);

    public void setLoadingError(String error, View.OnClickListener listener);

    public void setLoadingError(View.OnClickListener listener);

    public void setShowContent(boolean showContent);

    public boolean getShowContent();

    public boolean isLoading();
}
