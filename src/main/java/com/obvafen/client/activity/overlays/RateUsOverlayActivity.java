/*
 * Shows a satisfaction prompt with four cards that fade in one after another. The screen is
 * started with startActivity, not for a result. An optional screen name extra is used only for a
 * "shown" analytics event. Happy, confused and unhappy each open RateUsActivity with their own
 * code, and confused, unhappy and not-now also send a "rateus" insertion to OverlayManager. Every
 * click ends in the base finish right away, and because this launch path sets no overlay type
 * extra, the overlayType passed there is null.
 */
package com.obvafen.client.activity.overlays;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;

import com.obvafen.client.R;
import com.obvafen.client.activity.RateUsActivity;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.OverlayInsertion;
import com.obvafen.client.tool.OverlayManager;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.LinkedList;

public class RateUsOverlayActivity extends AbsOverlayActivity implements View.OnClickListener{
    private static final String BUNDLE_KEY_SCREEN_NAME = "screen-name";
    private CardView happyCardView;
    private CardView confusedCardView;
    private CardView unhappyCardView;
    private CardView notNowCard;

    /**
     * Sets only the screen name extra, so the base onCreate leaves properties and overlayType null
     * for this screen.
     */
    public static void openRateUsOverlayActivity(Activity activity, String screenName) {
        Intent intent = new Intent(activity, RateUsOverlayActivity.class);
        intent.putExtra(BUNDLE_KEY_SCREEN_NAME, screenName);
        activity.startActivity(intent);
    }

    /**
     * Only delegates, so the base 85% width sizing still applies.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_rate_us);
        handleAnalyticsEvents();

        happyCardView = (CardView) findViewById(R.id.rate_happy);
        confusedCardView = (CardView) findViewById(R.id.rate_confused);
        unhappyCardView = (CardView) findViewById(R.id.rate_unhappy);
        notNowCard = (CardView) findViewById(R.id.rate_not_now);

        happyCardView.setOnClickListener(this);
        confusedCardView.setOnClickListener(this);
        unhappyCardView.setOnClickListener(this);
        notNowCard.setOnClickListener(this);

        LinkedList<View> views = new LinkedList<View>();
        views.addLast(happyCardView);
        views.addLast(confusedCardView);
        views.addLast(unhappyCardView);
        views.addLast(notNowCard);
        revealViews(views);
    }



    public void handleAnalyticsEvents() {
        // The "shown" event is sent only when the screen name extra is present; its value becomes
        // the analytics label.
        if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_SCREEN_NAME)) {
            GoogleAnalyticsEvent googleAnalyticsEvent = GoogleAnalyticsEvent
                    .getEvent(
                            R.string.analytics_category_rate_us,
                            R.string.analytics_action_rate_us_shown,
                            getIntent().getStringExtra(BUNDLE_KEY_SCREEN_NAME),
                            RateUsOverlayActivity.this
                    );

            AppEventManager.getInstance().createEvent(googleAnalyticsEvent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rate_happy: {
                // Happy opens RateUsActivity with code 1 and records analytics but sends no status
                // to OverlayManager.
                RateUsActivity.openRateUSActivity(this, 1);
                reportUserSelection(getString(R.string.analytics_label_rate_us_happy));
                break;
            }
            case R.id.rate_confused: {
                // Confused uses code 3 and unhappy below uses code 2; each also sends its own
                // status under "rateus".
                RateUsActivity.openRateUSActivity(this, 3);
                OverlayInsertion.InsertionProperties properties = new OverlayInsertion.RateUsInsertionProperties("confused", 0L);
                OverlayInsertion overlayInsertion = new OverlayInsertion("rateus", properties);
                OverlayManager.getInstance(this).updateOverlayStatus(this, overlayInsertion);
                reportUserSelection(getString(R.string.analytics_label_rate_us_confused));
                break;
            }
            case R.id.rate_unhappy: {
                RateUsActivity.openRateUSActivity(this, 2);
                OverlayInsertion.InsertionProperties properties = new OverlayInsertion.RateUsInsertionProperties("unhappy", 0L);
                OverlayInsertion overlayInsertion = new OverlayInsertion("rateus", properties);
                OverlayManager.getInstance(this).updateOverlayStatus(this, overlayInsertion);
                reportUserSelection(getString(R.string.analytics_label_rate_us_unhappy));
                break;
            }
            // Not now and any unexpected view share this branch, which sends the "notNow" status
            // without an analytics event.
            case R.id.rate_not_now:
            default: {
                OverlayInsertion.InsertionProperties properties = new OverlayInsertion.RateUsInsertionProperties("notNow", 0L);
                OverlayInsertion overlayInsertion = new OverlayInsertion("rateus", properties);
                OverlayManager.getInstance(this).updateOverlayStatus(this, overlayInsertion);
            }
        }

        // Every click closes the overlay at once, with no delay.
        finish();
    }

    /**
     * Logs which satisfaction option was chosen, with category and action fixed and the label
     * varying.
     */
    private void reportUserSelection(String label) {
        GoogleAnalyticsEvent googleAnalyticsEvent = GoogleAnalyticsEvent
                .getEvent(
                        R.string.analytics_category_rate_us,
                        R.string.analytics_action_rate_us_satisfaction_selected,
                        label,
                        RateUsOverlayActivity.this
                );

        AppEventManager.getInstance().createEvent(googleAnalyticsEvent);
    }
}
