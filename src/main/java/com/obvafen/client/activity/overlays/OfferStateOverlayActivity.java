/*
 * Shows the "offerstate" overlay: a message with the other user's name, the item's name, listed
 * price and image, a rating bar and two buttons. Every choice builds an "offerstate" insertion
 * carrying the offer's channel id: "neverhappened" or "dontknow" from the buttons, or "rate" with
 * the star count from the rating bar. Each choice logs analytics events, sends the insertion to
 * OverlayManager and closes after the base delay.
 */
package com.obvafen.client.activity.overlays;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.OverlayInsertion;
import com.obvafen.client.tool.OverlayManager;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.LinkedList;

public class OfferStateOverlayActivity extends AbsOverlayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_state_overlay);

        findViewById(R.id.did_not_take_place_label).setOnClickListener(this);
        findViewById(R.id.i_do_not_know_label).setOnClickListener(this);
        TextView messageLabel = (TextView) findViewById(R.id.offer_state_overlay_message);
        messageLabel.setText(Html.fromHtml(String.format(getString(R.string.offer_state_overlay_message),
                properties.getProperties().getUser().getName())));

        TextView itemNameLabel = (TextView) findViewById(R.id.item_name_label);
        itemNameLabel.setText(properties.getProperties().getItem().getName());

        TextView itemPriceLabel = (TextView) findViewById(R.id.item_price_label);
        // Uses the item's own listed price, not an offered price, joined to the currency with no
        // separator.
        itemPriceLabel.setText(properties.getProperties().getItem().getPrice().getCurrency() + properties.getProperties().getItem().getPrice().getAmount());

        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);

        ImageView itemImage = (ImageView) findViewById(R.id.item_picture);
        Glide.with(getApplicationContext()).load(properties.getProperties().getItem().getMainImage())
                .animate(R.anim.abc_fade_in)
                .into(itemImage);

        ratingBar.setOnRatingBarChangeListener(new RatingListener());

        // Only the two buttons are staggered in; the rating bar's visibility comes from the
        // layout.
        LinkedList<View> views = new LinkedList<View>();
        views.addLast(findViewById(R.id.did_not_take_place_label));
        views.addLast(findViewById(R.id.i_do_not_know_label));
        revealViews(views);
    }

    /**
     * Sets the channel id on any insertion type passed in, so the button and rating paths share
     * one send-and-close step.
     */
    private void updateOverlay(OverlayInsertion.OfferInsertionProperties offerInsertionProperties) {
        offerInsertionProperties.setChannelId(properties.getProperties().getChannelId());
        OverlayManager.getInstance(OfferStateOverlayActivity.this)
                .updateOverlayStatus(OfferStateOverlayActivity.this, new OverlayInsertion("offerstate", offerInsertionProperties));
        finishWithDelay();
    }

    /**
     * Category is fixed; the caller chooses the action and the label.
     */
    private void trackGAEvent(int actionRes, String label) {
        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent
                .getEvent(R.string.analytics_category_rate_us,
                        actionRes,
                        label,
                        OfferStateOverlayActivity.this));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.did_not_take_place_label:
                trackGAEvent(R.string.analytics_action_tap_button, getString(R.string.analytics_label_did_not_take_place));
                updateOverlay(new OverlayInsertion.OfferInsertionProperties("neverhappened"));
                break;
            case R.id.i_do_not_know_label:
                trackGAEvent(R.string.analytics_action_tap_button, getString(R.string.analytics_label_do_not_know));
                updateOverlay(new OverlayInsertion.OfferInsertionProperties("dontknow"));
                break;
            default:

        }
    }

    private class RatingListener implements RatingBar.OnRatingBarChangeListener {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

            // Only changes made by the user count, so a rating set from code sends nothing.
            if (fromUser) {
                // The cast truncates the float rating, so 3.5 stars would be logged as "3".
                trackGAEvent(R.string.analytics_action_give_rating, String.valueOf((int) rating));
                // A rating sends two analytics events: the star value and a generic button tap.
                trackGAEvent(R.string.analytics_action_tap_button, getString(R.string.analytics_label_stars));

                // The channel id is passed here as well and set again by updateOverlay with the
                // same value.
                OverlayInsertion.RatedOfferInsertionProperties offerInsertionProperties = new OverlayInsertion.RatedOfferInsertionProperties("rate", properties.getProperties().getChannelId(), (int)rating);
                updateOverlay(offerInsertionProperties);
            }
        }
    }
}
