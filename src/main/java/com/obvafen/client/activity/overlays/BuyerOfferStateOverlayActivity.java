/*
 * Shows the "buyerofferstate" overlay: a message with the seller's name, the item's name, offered
 * price and image, and three reply options that are revealed one after another. Each tap sends an
 * analytics event with a fixed category and action and a per-button label. Open chat starts the
 * bidding flow for the offer's channel. The other two send a new status for the channel to
 * OverlayManager. Both paths close through finishWithDelay, whose base finish returns the result
 * and marks the overlay as shown.
 */
package com.obvafen.client.activity.overlays;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.OverlayInsertion;
import com.obvafen.client.tool.OverlayManager;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.LinkedList;

public class BuyerOfferStateOverlayActivity extends AbsOverlayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_offer_state_overlay);

        findViewById(R.id.open_chat_label).setOnClickListener(this);
        findViewById(R.id.not_interested_label).setOnClickListener(this);
        findViewById(R.id.check_later_label).setOnClickListener(this);
        TextView messageLabel = (TextView) findViewById(R.id.buyer_offer_state_overlay_message);
        // The string resource is formatted with the seller's name and then rendered as HTML, so
        // markup in the resource shows as styled text.
        messageLabel.setText(Html.fromHtml(String.format(getString(R.string.buyer_offer_state_overlay_message),
                properties.getProperties().getSeller().getName())));

        TextView itemNameLabel = (TextView) findViewById(R.id.item_name_label);
        itemNameLabel.setText(properties.getProperties().getBuyerOfferStateItem().getName());

        TextView itemPriceLabel = (TextView) findViewById(R.id.item_price_label);
        // Currency and amount are joined by plain string concatenation with no separator.
        itemPriceLabel.setText(properties.getProperties().getOfferedPrice().getCurrency() + properties.getProperties().getOfferedPrice().getAmount());

        ImageView itemImage = (ImageView) findViewById(R.id.item_picture);
        Glide.with(getApplicationContext()).load(properties.getProperties().getBuyerOfferStateItem().getMainImage())
                .animate(R.anim.abc_fade_in)
                .into(itemImage);

        // Reveal order is open chat, check later, not interested, which differs from the order the
        // click listeners were registered in.
        LinkedList<View> views = new LinkedList<View>();
        views.addLast(findViewById(R.id.open_chat_label));
        views.addLast(findViewById(R.id.check_later_label));
        views.addLast(findViewById(R.id.not_interested_label));
        revealViews(views);
    }

    private void trackGAEvent(String label) {
        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent
                .getEvent(R.string.analytics_category_benchmarking,
                        R.string.analytics_action_reply_pop_up_offer,
                        label,
                        BuyerOfferStateOverlayActivity.this));
    }

    /**
     * Wraps the new status and the offer's channel id in a "buyerofferstate" insertion, sends it
     * to OverlayManager, then closes after the base delay.
     */
    private void updateOverlay(String newType) {
        OverlayInsertion.OfferInsertionProperties offerInsertionProperties = new OverlayInsertion.OfferInsertionProperties(newType);
        offerInsertionProperties.setChannelId(properties.getProperties().getChannelId());
        OverlayManager.getInstance(BuyerOfferStateOverlayActivity.this)
                .updateOverlayStatus(BuyerOfferStateOverlayActivity.this, new OverlayInsertion("buyerofferstate", offerInsertionProperties));
        finishWithDelay();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.open_chat_label:
                trackGAEvent(getString(R.string.analytics_label_open_chat));
                // Opening chat sends no status update; the overlay still closes after the delay,
                // and finish marks it as shown.
                BiddingFlowActivity.openBiddingFlow(properties.getProperties().getChannelId(), null, BuyerOfferStateOverlayActivity.this, BiddingFlowActivity.REQUEST_CODE_MAKE_OFFER);
                finishWithDelay();
                break;
            case R.id.check_later_label:
                trackGAEvent(getString(R.string.analytics_label_later));
                // Each status string is sent as the new state of this overlay for the channel.
                updateOverlay("checkitlater");
                break;
            case R.id.not_interested_label:
                trackGAEvent(getString(R.string.analytics_label_not_interested_anymore));
                updateOverlay("cancelorder");
                break;
            // Clicks from other views are ignored.
            default:

        }
    }
}
