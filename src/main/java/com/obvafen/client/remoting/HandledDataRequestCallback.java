/*
 * Shared error handling for request callbacks: setError turns a failed request into what the user
 * sees, and subclasses supply the success path and a retry action. Without internet it stops
 * loading and opens NetworkErrorActivity. Otherwise it starts a background maintenance check and
 * then picks a reaction by exception type: error text in the loading view, a scope request, an
 * app-update dialog or a toast. Scope requests go through AuthorizeOAuthScopesResolver, whose
 * listener calls onRetryClicked once a new token arrives; secondAttempt limits this to one retry,
 * and the next scope error shows the generic message instead.
 */
package com.obvafen.client.remoting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.NetworkErrorActivity;
import com.obvafen.client.activity.SplashActivity;
import com.obvafen.client.activity.login.AppMaintenanceActivity;
import com.obvafen.client.fragment.dialog.ConfirmationDialog;
import com.obvafen.client.model.AppVersion;
import com.obvafen.client.tool.LoadingInterface;
import com.obvafen.client.tool.social.AuthorizeOAuthScopesResolver;
import com.zenvavo.common.util.Utils;

public abstract class HandledDataRequestCallback<T> implements DataRequestCallback<T>
{
    private LoadingInterface loadingView;

    /**
     * Passed to startActivityForResult for the network error screen, so the activity's
     * onActivityResult can recognise its return.
     */
    public static final int NETWORK_ERROR_REQUEST_CODE = 1495;

    protected HandledDataRequestCallback(LoadingInterface loadingView)
    {
        this.loadingView = loadingView;
    }

    /**
     * Called from the retry button in the loading view and after a scope token update; subclasses
     * re-send their request here.
     */
    public abstract void onRetryClicked();

    public abstract void onHandledWebServiceResult(T object);

    /**
     * Set once scopes have been requested; a further scope error then shows the generic message
     * and clears the flag.
     */
    public boolean secondAttempt;

    protected void setError(Activity activity, Exception e)
    {
        setError(activity, e, false);
    }

    protected void setError(Activity activity, Exception e, boolean isSilent)
    {
        // The network check comes first, so with no connection none of the exception types below
        // are examined.
        if (!Utils.hasInternet(activity))
        {
            this.loadingView.setLoading(false);
            Intent intent = new Intent(activity, NetworkErrorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            activity.startActivityForResult(intent, NETWORK_ERROR_REQUEST_CODE);


        } else
        {
            // Runs asynchronously and is not waited for; the error display below goes ahead
            // whatever the app version reply turns out to be.
            checkForMaintenanceMode(activity);

            // Unwrap runtime wrappers to reach the underlying cause
            while (e instanceof RuntimeException && e.getCause() != null)
                e = (Exception) e.getCause();

            // After unwrapping, a RuntimeException wrapping an RpcException, for example, is
            // treated as that RpcException; RpcException text is shown even when silent.
            if (e instanceof RpcException)
            {
                if (!TextUtils.isEmpty(e.getMessage()))
                {
                    setErrorMessage(e.getMessage());
                } else
                {
                    setErrorMessage(activity.getResources().getString(R.string.remoting_ws_request));
                }
            } else if (e instanceof AuthorizeOAuthScopesException)
            {
                if (!isSilent)
                {
                    if (secondAttempt)
                    {
                        secondAttempt = false;
                        setErrorMessage(activity.getResources().getString(R.string.remoting_ws_request));
                    } else
                    {

                        AuthorizeOAuthScopesException exception = (AuthorizeOAuthScopesException) e;
                        // Scopes are requested only when the JSON details named some; otherwise
                        // the generic request error is shown.
                        if (exception.hasInfo() && exception.getInfo().hasScopes())
                        {
                            // Created on first need and reused afterwards, so later calls keep the
                            // activity that was given first.
                            if (listener == null || resolver == null)
                            {
                                listener = new AuthorizeOAuthScopesResolverListener();
                                resolver = new AuthorizeOAuthScopesResolver(activity, listener);
                            }
                            resolver.resolveScopes(exception.getInfo().getScopes());
                            secondAttempt = true;

                        } else
                        {
                            setErrorMessage(activity.getResources().getString(R.string.remoting_ws_request));
                        }
                    }

                }
            } else if (e instanceof AppOutdatedException)
            {
                loadingView.setLoading(false);

                Bundle args = new Bundle();
                args.putString("key_title", activity.getString(R.string.app_outdated_title));
                args.putString("key_text", activity.getString(R.string.app_outdated_text));
                args.putString("confirm_button_text", activity.getString(R.string.app_outdated_btn));
                args.putString("cancel_button_text", activity.getString(R.string.common_exit));

                ConfirmationDialog dialog = new ConfirmationDialog();
                dialog.setArguments(args);
                // Not cancelable, so the user must choose: update, which opens the store and
                // finishes the activity, or exit, which also finishes it.
                dialog.setCancelable(false);
                dialog.setListener(new ConfirmationDialogListener(activity));

                // Only one update dialog is shown at a time: a dialog already present under
                // ConfirmationDialog.TAG stops another being added when several requests fail.
                if ((activity != null && activity instanceof FragmentActivity)
                        && (((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.TAG) == null))
                {
                    dialog.show(((FragmentActivity) activity).getSupportFragmentManager().beginTransaction(), ConfirmationDialog.TAG, true);
                }
            } else if (e instanceof UserIsBlockedException)
            {
                // Shown even in silent mode, and the loading view is not updated.
                if (activity != null)
                {
                    Toast.makeText(activity, activity.getString(R.string.user_is_blocked_error_message), Toast.LENGTH_LONG).show();
                }
            } else
            {

                String errorMessage;
                if (!isSilent)
                {
                    errorMessage = activity.getResources().getString(R.string.remoting_error_undefined);
                    setErrorMessage(errorMessage);
                }
            }

        }

    }

    private void checkForMaintenanceMode(final Context context)
    {
        if (context != null)
        {
            // A null AppVersion sends the user to the splash screen, maintenance mode replaces the
            // whole task with AppMaintenanceActivity, and a failed version request is ignored.
            WebService.getInstance(context).getAppVersion(new DataRequestCallback<AppVersion>()
            {
                @Override
                public void onWebServiceResult(AppVersion result)
                {
                    if (context != null && result == null)
                    {
                        SplashActivity.ShowSplashScreen(context);
                    }

                    if (context != null && result != null && result.isInMaintenanceMode())
                    {
                        Intent intent = new Intent(context, AppMaintenanceActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        context.startActivity(intent);
                    }

                }

                @Override
                public void onWebServiceException(Exception e)
                {
                }
            });
        }
    }

    /**
     * Shows the message in the loading view with a retry button that calls onRetryClicked.
     */
    protected void setErrorMessage(String message)
    {
        loadingView.setLoadingError(message, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onRetryClicked();
            }
        });
    }

    private class ConfirmationDialogListener implements ConfirmationDialog.ConfirmationDialogListener
    {

        private Context context;

        public ConfirmationDialogListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onConfirm(int requestCode)
        {

            if (context != null)
            {
                com.obvafen.client.tool.Utils.openMarketApp(context, context.getPackageName());
            }
            if (context instanceof Activity)
            {
                ((Activity) context).finish();
            }

        }

        @Override
        public void onCancel(int requestCode)
        {
            if (context != null && context instanceof Activity)
            {
                ((Activity) context).finish();
            }
        }

    }

    private AuthorizeOAuthScopesResolverListener listener;

    private AuthorizeOAuthScopesResolver resolver;

    private class AuthorizeOAuthScopesResolverListener implements AuthorizeOAuthScopesResolver.AuthorizeOAuthScopesResolverCallback
    {
        @Override
        public void onSessionOpenFailure(Activity activity)
        {
            Log.e("info", "onSessionOpenFailure");
            setErrorMessage(activity.getResources().getString(R.string.remoting_ws_request));

        }

        @Override
        public void onTokenUpdated()
        {
            onRetryClicked();
        }

        /**
         * Declining the token shows the existing content with no error message.
         */
        @Override
        public void onTokenDeclined()
        {

            loadingView.setLoading(false);
            loadingView.setShowContent(true);
        }

    }

}
