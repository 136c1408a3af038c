/*
 * Covers the screen while the network is unavailable and closes itself once connectivity returns.
 * Recovery can come from the ConnectivityManager listener, which is registered only between
 * onResume and onPause, or from the retry button, which checks the network again after a
 * one-second delay. Pressing back finishes with result code 100, which the caller can tell apart
 * from a recovery, since a recovery finishes without setting a result.
 */
package com.obvafen.client.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.obvafen.client.R;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.tool.ConnectivityManager;
import com.obvafen.client.tool.NetworkUtils;
import com.obvafen.client.tool.event.AppEventManager;

public class NetworkErrorActivity extends FragmentActivity implements ConnectivityManager.ConnectivityManagerListener, View.OnClickListener {

    private View msgContainer;
    private View image;
    private View loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_error);

        msgContainer = findViewById(R.id.error_text_container);
        image = findViewById(R.id.image);
        loadingIndicator = findViewById(R.id.loading_indicator);
        findViewById(R.id.error_retry_button).setOnClickListener(this);

        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_error);
        // Logs an error event whose label is the message text shown on screen.
        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(R.string.analytics_category_error, R.string.analytics_action_shown_on_screen,
                ((TextView) findViewById(R.id.error_text_label)).getText().toString(), this));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Adjust.onResume();

        // Registered here and removed in onPause, so connection callbacks reach only a visible
        // activity.
        ConnectivityManager.getInstance().registerListener(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        Adjust.onPause();

        ConnectivityManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onConnectionDropped() {

    }

    @Override
    public void onConnectionReturned() {
        // Finishing without setResult leaves the default result, which differs from the back-press
        // code.
        finish();
    }

    @Override
    public void onBackPressed() {
        // A distinct result code tells the caller that the user left instead of waiting for the
        // connection.
        setResult(100);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Shows the loading indicator in place of the message and image while the retry waits.
        msgContainer.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);

        // The check runs one second later on the main thread via a Handler created here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If still offline, the message and image come back so the user can retry again.
                if (NetworkUtils.isOnline(NetworkErrorActivity.this)) {
                    finish();
                } else {
                    msgContainer.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);

    }
}
