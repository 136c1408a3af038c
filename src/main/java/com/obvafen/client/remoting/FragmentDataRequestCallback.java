/*
 * Base callback tied to a Fragment that holds the fragment and loading view weakly. Results are
 * passed on only while the fragment is attached, and errors only while it is also visible and its
 * activity is not finishing. Otherwise only the loading indicator is switched off.
 */
package com.obvafen.client.remoting;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.obvafen.client.tool.LoadingInterface;
import com.zenvavo.common.util.Logger;

import java.lang.ref.WeakReference;

public abstract class FragmentDataRequestCallback<T> extends HandledDataRequestCallback<T>
{

    /**
     * Held weakly so a pending request does not keep a closed fragment in memory; get() returns
     * null once it has been collected.
     */
    protected WeakReference<Fragment> fragment;

    protected WeakReference<LoadingInterface> loadingView;

    public FragmentDataRequestCallback(Fragment fragment, LoadingInterface loadingView)
    {
        super(loadingView);
        this.fragment = new WeakReference<Fragment>(fragment);
        this.loadingView = new WeakReference<LoadingInterface>(loadingView);
    }

    public FragmentDataRequestCallback(Fragment fragment, LoadingInterface loadingView, boolean secondAttempt)
    {
        super(loadingView);
        this.fragment = new WeakReference<Fragment>(fragment);
        this.loadingView = new WeakReference<LoadingInterface>(loadingView);
        // Passing true makes a later scope error show the generic message instead of requesting
        // scopes again.
        this.secondAttempt = secondAttempt;
    }

    @Override
    public void onWebServiceResult(T result)
    {
        Fragment fragment = this.fragment.get();
        LoadingInterface loadingView = this.loadingView.get();

        if (fragment == null || !fragment.isAdded())
        {
            if (loadingView != null)
            {
                Logger.w(this.fragment, "onWebServiceResult: Fragment is already detached");
                loadingView.setLoading(false);
            }
        } else
        {
            onHandledWebServiceResult(result);
        }
    }

    @Override
    public void onWebServiceException(Exception e)
    {
        Logger.e(this.fragment, e.toString());

        Fragment fragment = this.fragment.get();
        LoadingInterface loadingView = this.loadingView.get();

        // Errors also need a visible fragment, so a hidden but attached fragment gets no error
        // message.
        if (fragment == null || !fragment.isAdded() || !fragment.isVisible())
        {
            if (loadingView != null)
            {
                Logger.w(this.fragment, "onWebServiceException: Fragment is already detached");
                loadingView.setLoading(false);
            }
        } else
        {
            FragmentActivity activity = fragment.getActivity();
            // If the host activity is gone or finishing, the error is dropped and the loading
            // indicator keeps its state.
            if (activity != null && !activity.isFinishing())
            {
                this.setError(activity, e);
            }
        }
    }

}
