/*
 * Each start builds a twitter4j client and a Flow that holds its tokens, tasks and finished flag.
 * RequestTokenTask gets the request token off the main thread and then loads its authorization URL
 * into this view. OAuthWebViewClient passes each navigation to handleCallback. When the URL is the
 * callback, handleCallback either fails the flow or starts AccessTokenTask, whose result goes to
 * succeed or fail. Those two methods and cancel check and set the flow's finished flag. Tasks keep
 * the Flow they were made for, so a flow that was replaced can no longer report.
 */
package com.obvafen.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * WebView that runs the Twitter OAuth flow: it gets a request token, shows Twitter's
 * authorization page, catches the redirect to the callback URL and trades the verifier for an
 * access token. The outcome goes to the Listener, once per start.
 */
public class TwitterOAuthView extends WebView {
    private static final String TAG = "TwitterOAuthView";

    public interface Listener {
        void onSuccess(TwitterOAuthView view, AccessToken accessToken);

        void onFailure(TwitterOAuthView view, Result result);
    }

    /**
     * Why a flow ended without an access token.
     */
    public enum Result {
        CANCELLATION,
        REQUEST_TOKEN_ERROR,
        AUTHORIZATION_ERROR,
        ACCESS_TOKEN_ERROR
    }

    /**
     * Passed to the twitter4j configuration at each start and also switches the debug log lines;
     * warnings are logged either way.
     */
    private boolean debugEnabled;
    /**
     * The current flow: null before the first start, replaced by each start, and read by the
     * WebView callbacks.
     */
    private Flow flow;

    public TwitterOAuthView(Context context) {
        super(context);
        init();
    }

    public TwitterOAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TwitterOAuthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // JavaScript is on for the Twitter pages loaded here.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new OAuthWebViewClient());
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Starts a new flow; a flow still running is dropped without a report. An empty callback URL
     * leaves the one registered for the application in force; the redirect is then recognised by
     * its oauth_verifier or denied parameter. With dummyCallbackUrl the callback page is never
     * loaded.
     */
    public void start(String consumerKey, String consumerSecret, String callbackUrl, boolean dummyCallbackUrl,
                      Listener listener) {
        if (flow != null) {
            // Marking the old flow finished keeps fail and succeed from reporting for it, whatever
            // callback still arrives.
            flow.finished = true;
            flow.cancelTasks();
        }
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setDebugEnabled(debugEnabled)
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);
        Twitter twitter = new TwitterFactory(builder.build()).getInstance();
        // A fresh Flow each time, so the tokens, tasks and finished flag of different starts never
        // mix.
        flow = new Flow(twitter, callbackUrl, dummyCallbackUrl, listener);
        flow.requestTokenTask = new RequestTokenTask(flow);
        flow.requestTokenTask.execute();
    }

    /**
     * Stops the running flow and reports CANCELLATION. Does nothing when no flow is running.
     */
    public void cancel() {
        if (flow == null || flow.finished) {
            return;
        }
        flow.cancelTasks();
        // Stops the authorization page, and the finished flag set by fail then makes
        // handleCallback ignore any later redirect.
        stopLoading();
        fail(flow, Result.CANCELLATION);
    }

    private void debug(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }

    private void fail(Flow failedFlow, Result result) {
        // Makes a flow report at most once, whatever reaches here first.
        if (failedFlow.finished) {
            return;
        }
        failedFlow.finished = true;
        debug("OAuth flow failed: " + result);
        if (failedFlow.listener != null) {
            failedFlow.listener.onFailure(this, result);
        }
    }

    private void succeed(Flow succeededFlow, AccessToken accessToken) {
        if (succeededFlow.finished) {
            return;
        }
        succeededFlow.finished = true;
        debug("OAuth flow succeeded for " + accessToken.getScreenName());
        if (succeededFlow.listener != null) {
            succeededFlow.listener.onSuccess(this, accessToken);
        }
    }

    /**
     * True when the URL is the redirect Twitter makes after the user allowed or denied access.
     */
    private boolean isCallbackUrl(Flow currentFlow, String url) {
        if (url == null) {
            return false;
        }
        if (!TextUtils.isEmpty(currentFlow.callbackUrl)) {
            return url.startsWith(currentFlow.callbackUrl);
        }
        Uri uri = Uri.parse(url);
        // The hierarchical check comes first because Uri.getQueryParameter throws on opaque URIs
        // such as "mailto:" links.
        return uri.isHierarchical()
                && (uri.getQueryParameter("oauth_verifier") != null || uri.getQueryParameter("denied") != null);
    }

    /**
     * Handles the callback redirect once: a verifier starts the access token request, its absence
     * means the user denied access.
     */
    private boolean handleCallback(String url) {
        Flow currentFlow = flow;
        // A null requestToken means the authorization page was not loaded for this flow. A set
        // accessTokenTask means the redirect was already handled, since both
        // shouldOverrideUrlLoading and onPageStarted can see the same URL.
        if (currentFlow == null || currentFlow.finished || currentFlow.requestToken == null
                || currentFlow.accessTokenTask != null || !isCallbackUrl(currentFlow, url)) {
            return false;
        }
        debug("Callback URL reached: " + url);
        Uri uri = Uri.parse(url);
        String verifier = uri.isHierarchical() ? uri.getQueryParameter("oauth_verifier") : null;
        // Any callback URL without a verifier, for example one that carries only denied, counts as
        // refused.
        if (TextUtils.isEmpty(verifier)) {
            fail(currentFlow, Result.AUTHORIZATION_ERROR);
        } else {
            currentFlow.accessTokenTask = new AccessTokenTask(currentFlow, verifier);
            currentFlow.accessTokenTask.execute();
        }
        // True means the URL was the callback and has been handled; the WebView client decides
        // from this and dummyCallbackUrl whether to stop loading.
        return true;
    }

    private static class Flow {
        final Twitter twitter;
        final String callbackUrl;
        final boolean dummyCallbackUrl;
        final Listener listener;
        /**
         * Set on the main thread in RequestTokenTask.onPostExecute before the page loads;
         * AccessTokenTask reads it in the background.
         */
        RequestToken requestToken;
        RequestTokenTask requestTokenTask;
        AccessTokenTask accessTokenTask;
        /**
         * Set by fail, succeed or a replacing start; once true, the flow reports nothing more.
         */
        boolean finished;

        Flow(Twitter twitter, String callbackUrl, boolean dummyCallbackUrl, Listener listener) {
            this.twitter = twitter;
            this.callbackUrl = callbackUrl;
            this.dummyCallbackUrl = dummyCallbackUrl;
            this.listener = listener;
        }

        void cancelTasks() {
            if (requestTokenTask != null) {
                // cancel(true) may interrupt the network call; a cancelled AsyncTask runs
                // onCancelled instead of onPostExecute, so it reports nothing.
                requestTokenTask.cancel(true);
            }
            if (accessTokenTask != null) {
                accessTokenTask.cancel(true);
            }
        }
    }

    private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
        private final Flow taskFlow;

        RequestTokenTask(Flow taskFlow) {
            this.taskFlow = taskFlow;
        }

        @Override
        protected RequestToken doInBackground(Void... params) {
            try {
                // A null callback URL also counts as empty here.
                return TextUtils.isEmpty(taskFlow.callbackUrl)
                        ? taskFlow.twitter.getOAuthRequestToken()
                        : taskFlow.twitter.getOAuthRequestToken(taskFlow.callbackUrl);
            } catch (TwitterException e) {
                Log.w(TAG, "Request token failed", e);
                // Any TwitterException becomes null, which onPostExecute reports as
                // REQUEST_TOKEN_ERROR.
                return null;
            }
        }

        @Override
        protected void onPostExecute(RequestToken requestToken) {
            if (taskFlow.finished) {
                return;
            }
            if (requestToken == null) {
                fail(taskFlow, Result.REQUEST_TOKEN_ERROR);
                return;
            }
            taskFlow.requestToken = requestToken;
            debug("Loading authorization URL " + requestToken.getAuthorizationURL());
            // onPostExecute runs on the main thread, where the WebView has to be used.
            loadUrl(requestToken.getAuthorizationURL());
        }
    }

    private class AccessTokenTask extends AsyncTask<Void, Void, AccessToken> {
        private final Flow taskFlow;
        private final String verifier;

        AccessTokenTask(Flow taskFlow, String verifier) {
            this.taskFlow = taskFlow;
            this.verifier = verifier;
        }

        @Override
        protected AccessToken doInBackground(Void... params) {
            try {
                // requestToken is always set here, since handleCallback starts this task only
                // after it was stored.
                return taskFlow.twitter.getOAuthAccessToken(taskFlow.requestToken, verifier);
            } catch (TwitterException e) {
                Log.w(TAG, "Access token failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(AccessToken accessToken) {
            // There is no finished check here because fail and succeed do it themselves.
            if (accessToken == null) {
                fail(taskFlow, Result.ACCESS_TOKEN_ERROR);
            } else {
                succeed(taskFlow, accessToken);
            }
        }
    }

    private class OAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Flow currentFlow = flow;
            boolean dummy = currentFlow != null && currentFlow.dummyCallbackUrl;
            // handleCallback runs first for every URL. Returning true stops the WebView from
            // loading, which happens only for the dummy callback; otherwise the callback page
            // loads while the token exchange runs.
            return handleCallback(url) && dummy;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Flow currentFlow = flow;
            // Redirects that bypass shouldOverrideUrlLoading are caught here.
            if (handleCallback(url) && currentFlow.dummyCallbackUrl) {
                // currentFlow is not null here, since handleCallback returned true only for a
                // current flow; stopping keeps the dummy callback page from loading.
                view.stopLoading();
                return;
            }
            super.onPageStarted(view, url, favicon);
        }
    }
}
