/*
 * App-wide first pass over request outcomes, run by WebServiceEngine before each callback;
 * returning true keeps the outcome from the callback. Errors meaning the login is no longer valid
 * clear the stored session and open the introduction screen in a new task, but only while the user
 * still has stored auth. setContext must be called beforehand, since the auth handling and the
 * blocked-user toast use the stored application.
 */
package com.obvafen.client.remoting;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.activity.login.IntroductionActivity;
import com.obvafen.client.data.payments.paypal.PayPalPaymentMethod;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.UserInfoManager;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.login.LoginManager;

import org.restlet.data.Status;

public class WebServiceGlobalResponseHandler<T>
{

    private WebServiceGlobalResponseHandler()
    {
    }

    private static WebServiceGlobalResponseHandler instance;

    public static WebServiceGlobalResponseHandler getInstance()
    {
        if (instance == null)
        {
            instance = new WebServiceGlobalResponseHandler<>();
        }
        return instance;
    }

    private static VizaarApplication application;

    public static void setContext(Context context)
    {
        application = (VizaarApplication) context.getApplicationContext();
    }

    public boolean handleSuccess(T result)
    {
        return false;
    }

    public boolean handleError(Exception e)
    {

        boolean handled = false;
        if (e instanceof UnauthorizedException)
        {
            handled = handleAuthError();
        } else if (e instanceof RpcException)
        {
            Status status = ((RpcException) e).getStatus();
            // Only a 401 status is treated as an auth error; any other RpcException goes to the
            // callback.
            if (status == Status.CLIENT_ERROR_UNAUTHORIZED)
            {
                handled = handleAuthError();
            } else
            {
                handled = false;
            }
        } else if (e instanceof AuthorizeOAuthScopesException)
        {
            AuthorizeOAuthScopesException secondException = (AuthorizeOAuthScopesException) e;
            // Only the "registerUsername" action counts as an auth error; other scope errors are
            // left to the callback's scope handling.
            if (secondException.action.equals("registerUsername"))
            {
                handled = handleAuthError();
            }
        } else if (e instanceof UserIsBlockedException)
        {
            Toast.makeText(application, application.getString(R.string.user_is_blocked_error_message, application.getString(R.string.device_debug_address)), Toast.LENGTH_LONG).show();
            // The toast shows whether or not a session is cleared, and handleAuthError decides
            // whether the callback still receives the exception.
            handled = handleAuthError();
        } else
        {
            handled = false;
        }

        return handled;
    }

    private synchronized boolean handleAuthError()
    {
        // Without a stored application or stored auth, nothing is cleared and false is returned,
        // so the callback handles the error itself.
        if (application != null && UserInfoManager.getInstance(application).hasAuth())
        {
            clearSession();
            Intent loginIntent = IntroductionActivity.getIntroductionIntent(application, true);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(loginIntent);
            return true;
        }
        return false;
    }

    /**
     * Public and static so it can be called outside error handling; the Facebook logout is skipped
     * when the SDK is not initialized, and the rest of the session is still cleared.
     */
    public static synchronized void clearSession()
    {
        application.clearLogin();
        application.setPushRegistrationId("");

        PayPalPaymentMethod.clearUserData(VizaarApplication.getContext());

        PreferencesHelper.clearSettings(VizaarApplication.getContext());

        try
        {
            LoginManager.getInstance().logOut();
        } catch (FacebookSdkNotInitializedException e)
        {
            // silent
        }
    }

}
