/*
 * Base callback tied to an Activity: results and errors reach the subclass or the shared error
 * handling only while the activity is not finishing, and otherwise only the loading indicator is
 * switched off.
 */
package com.obvafen.client.remoting;

import android.app.Activity;

import com.obvafen.client.tool.LoadingInterface;
import com.zenvavo.common.util.Logger;

public abstract class ActivityDataRequestCallback<T> extends HandledDataRequestCallback<T>
{

    protected Activity activity;

    protected LoadingInterface loadingView;

    /**
     * When true, setError shows no message for scope errors or unclassified errors.
     */
    private boolean isSilent;

    public ActivityDataRequestCallback(Activity activity, LoadingInterface loadingView)
    {
        super(loadingView);
        this.activity = activity;
        this.loadingView = loadingView;
    }

    public ActivityDataRequestCallback(Activity activity, LoadingInterface loadingView, boolean isSilent)
    {
        this(activity, loadingView);
        this.isSilent = isSilent;
    }

    @Override
    public void onWebServiceResult(T result)
    {
        // With a null activity the result is dropped and the loading view is left as it is.
        if (activity != null)
        {
            if (!activity.isFinishing())
            {
                onHandledWebServiceResult(result);
            } else
            {
                if (loadingView != null)
                {
                    Logger.w(activity, "onWebServiceResult: Activity is finishing");
                    loadingView.setLoading(false);
                }
            }
        }
    }

    @Override
    public void onWebServiceException(Exception e)
    {

        if (activity != null)
        {
            Logger.e(activity, e.toString());
            if (!activity.isFinishing())
            {

                // Passes isSilent on, so the choice made in the three-argument constructor reaches
                // the shared error handling.
                setError(activity, e, isSilent);

            } else
            {
                if (loadingView != null)
                {
                    Logger.w(activity, "onWebServiceException: Activity is finishing");
                    loadingView.setLoading(false);
                }
            }
        }
    }
}
