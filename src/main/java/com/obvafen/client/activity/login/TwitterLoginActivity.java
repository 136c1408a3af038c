/*
 * Runs a Twitter OAuth sign-in inside an embedded web view and hands the resulting credentials
 * back to the calling activity as result extras. onResume starts the flow once, and the view
 * reports the outcome through the Listener callbacks. On success, a background task uses twitter4j
 * to look up the user's profile, and onPostExecute packs the token, secret, user id, screen name
 * and (if the lookup worked) the profile picture URL into a RESULT_OK intent. On failure the
 * activity finishes with RESULT_CANCELED.
 */
package com.obvafen.client.activity.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.adjust.sdk.Adjust;
import com.obvafen.client.R;
import com.obvafen.client.view.TwitterOAuthView;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterLoginActivity extends FragmentActivity
        implements TwitterOAuthView.Listener {
    /**
     * Request code callers can pass to startActivityForResult when launching this screen.
     */
    public static final int REQUEST_LOGIN = 2;

    /**
     * Keys under which the result intent carries the login data for the caller's onActivityResult.
     */
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_USER_PICTURE = "user_picture";
    public static final String EXTRA_SECRET = "secret";
    
    /**
     * onResume runs every time the activity returns to the foreground, so this flag keeps
     * webview.start from being called more than once per instance.
     */
    private boolean oauthStarted;

    private TwitterOAuthView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_twitter);

        ((ImageView) findViewById(R.id.login_twitter_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the flow in progress before closing; no result is set, so the caller
                // gets the platform default RESULT_CANCELED.
                webview.cancel();
                finish();
            }
        });

        webview = (TwitterOAuthView) findViewById(R.id.login_twitter_webview);
        webview.setDebugEnabled(true);

        // Cleared here so that the first onResume after creation starts the flow.
        oauthStarted = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Adjust.onResume();
        if (!oauthStarted) {
            oauthStarted = true;
            // Passes this activity as the listener, so onSuccess or onFailure receives the
            // outcome.
            webview.start(
                    "YOUR_TWITTER_CONSUMER_KEY",
                    "YOUR_TWITTER_CONSUMER_SECRET",
                    "",
                    true,
                    TwitterLoginActivity.this);
        }
    }

    @Override
    public void onSuccess(TwitterOAuthView webView, AccessToken accessToken) {
        // The profile lookup is network I/O, so it runs on an AsyncTask, and the activity finishes
        // only in onPostExecute.
        new UserInfoObtainer(accessToken).execute();
    }

    @Override
    public void onFailure(TwitterOAuthView webView, TwitterOAuthView.Result result) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Fetches the User for the access token off the main thread and then builds the result intent
     * on the main thread.
     */
    private class UserInfoObtainer extends AsyncTask<Void, Void, User> {
        private AccessToken accessToken;

        public UserInfoObtainer(AccessToken accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        protected User doInBackground(Void... params) {
            User user = null;
            // A null token skips the lookup and yields a null user.
            if (accessToken != null) {
                try {
                    ConfigurationBuilder cb = new ConfigurationBuilder();
                    cb.setDebugEnabled(false)
                            .setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
                            .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
                            .setOAuthAccessToken(accessToken.getToken())
                            .setOAuthAccessTokenSecret(accessToken.getTokenSecret());
                    TwitterFactory tf = new TwitterFactory(cb.build());
                    Twitter twitter = tf.getInstance(accessToken);
                    // Looks up the profile by the numeric user id that came with the access token.
                    user = twitter.showUser(accessToken.getUserId());
                } catch (TwitterException e) {
                    // On a TwitterException the user stays null, so the result still carries the
                    // token data but has no picture extra.
                    e.printStackTrace();
                }
            }
            return user;
        }

        @Override
        protected void onPostExecute(User user) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_TOKEN, accessToken.getToken());
            intent.putExtra(EXTRA_SECRET, accessToken.getTokenSecret());
            intent.putExtra(EXTRA_USER_ID, accessToken.getUserId());
            intent.putExtra(EXTRA_USERNAME, accessToken.getScreenName());

            // The picture extra is added only when the profile lookup succeeded.
            if (user != null) {
                intent.putExtra(EXTRA_USER_PICTURE, user.getOriginalProfileImageURL());
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
