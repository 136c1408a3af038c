/*
 * Shows an overlay that asks a seller to respond to a buyer's offer. It fills the message, item
 * name, offered price and image from the inherited properties, then reveals four action labels.
 * Each tap records an analytics event, then either reports the chosen action through
 * OverlayManager or opens the bidding flow for the offer's channel. Accept and decline block the
 * screen with a loading dialog until the status update answers. Marking the item as sold closes
 * the overlay straight away without waiting for an answer.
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
import com.obvafen.client.fragment.dialog.PopupLoadingDialog;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.OverlayInsertion;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.OverlayManager;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.LinkedList;

import org.json.JSONObject;

public class SellerOfferStateOverlayActivity extends AbsOverlayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_offer_state_overlay);

        // All four labels go to onClick below, which tells them apart by view id.
        findViewById(R.id.accept_offer_label).setOnClickListener(this);
        findViewById(R.id.decline_offer_label).setOnClickListener(this);
        findViewById(R.id.view_in_chat_label).setOnClickListener(this);
        findViewById(R.id.item_is_no_available_label).setOnClickListener(this);

        ((TextView)findViewById(R.id.seller_offer_state_overlay_message)).setText(Html.fromHtml(String.format(getString(R.string.seller_offer_state_overlay_message),properties.getProperties().getBuyer().getName(),(properties.getProperties().getOfferedPrice().getCurrency()+" "+properties.getProperties().getOfferedPrice().getAmount()))));
        ((TextView)findViewById(R.id.item_name_label)).setText(properties.getProperties().getBuyerOfferStateItem().getName());
        ((TextView)findViewById(R.id.item_price_label)).setText(properties.getProperties().getOfferedPrice().getCurrency()+properties.getProperties().getOfferedPrice().getAmount());
        // The image loads asynchronously from the item's main image reference and fades in when it
        // arrives.
        ImageView itemPicture = ((ImageView)findViewById(R.id.item_picture));
        Glide.with(getApplicationContext())
                .load(properties.getProperties().getBuyerOfferStateItem().getMainImage())
                .animate(R.anim.abc_fade_in)
                .into(itemPicture);

        // The labels are passed to revealViews as one list, in the order they are added here.
        LinkedList<View> views = new LinkedList<>();
        views.addLast(findViewById(R.id.accept_offer_label));
        views.addLast(findViewById(R.id.decline_offer_label));
        views.addLast(findViewById(R.id.view_in_chat_label));
        views.addLast(findViewById(R.id.item_is_no_available_label));
        revealViews(views);
    }

    /**
     * Every reply tap logs under the same category and action, and only the label argument shows
     * which button was used.
     */
    private void trackGAEvent(String label){
        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(R.string.analytics_category_benchmarking,R.string.analytics_action_reply_pop_up_offer,label,this));
    }

    /**
     * Builds the status update for the given action string and the offer's channel, then sends it
     * through OverlayManager. onClick passes only "acceptoffer", "declineoffer" and "markassold".
     */
    private void updateOverlay(final String action) {
        // Only "markassold" skips the loader, and for it the callback stays null, so nothing
        // reacts to the server's answer.
        boolean withLoader = !action.equals("markassold");
        OverlayInsertion.OfferInsertionProperties props = new OverlayInsertion.OfferInsertionProperties(action);
        props.setChannelId(properties.getProperties().getChannelId());
        DataRequestCallback<JSONObject> cb = null;
        final PopupLoadingDialog loadingDialog;
        if (! withLoader) {
            // The overlay starts closing before the update is even sent, because nothing waits on
            // its result.
            finishWithDelay();
        } else {
            loadingDialog = new PopupLoadingDialog();
            Bundle arguments = new Bundle();
            // Any action other than "acceptoffer" gets the declining message here; "markassold"
            // never reaches this branch.
            arguments.putString("bundle_key_title", getString(action.equals("acceptoffer") ? R.string.seller_accepting_loader_message : R.string.seller_declining_loader_message));
            loadingDialog.setArguments(arguments);
            loadingDialog.show(getSupportFragmentManager().beginTransaction(), PopupLoadingDialog.class.getName(), true);
            cb = new DataRequestCallback<JSONObject>() {
                @Override
                public void onWebServiceResult(JSONObject result) {
                    // The dialog is dismissed only while the activity is still alive, because the
                    // answer may arrive after the screen is already finishing.
                    if (!isFinishing()) {
                        loadingDialog.dismissAllowingStateLoss();
                    }
                    // Success and failure lead to the same place: the bidding flow for this
                    // channel opens and the overlay closes, so a failed update is not shown to the
                    // user.
                    BiddingFlowActivity.openBiddingFlow(properties.getProperties().getChannelId(), null, SellerOfferStateOverlayActivity.this, BiddingFlowActivity.REQUEST_CODE_MAKE_OFFER);
                    finish();
                }

                @Override
                public void onWebServiceException(Exception e) {
                    if (!isFinishing()) {
                        loadingDialog.dismissAllowingStateLoss();
                    }
                    BiddingFlowActivity.openBiddingFlow(properties.getProperties().getChannelId(), null, SellerOfferStateOverlayActivity.this, BiddingFlowActivity.REQUEST_CODE_MAKE_OFFER);
                    finish();
                }
            };
        }
        OverlayManager.getInstance(this).updateOverlayStatus(this, new OverlayInsertion("sellerofferstate", props), cb);
    }

    @Override
    public void onClick(View v) {
        // The superclass handler runs first for every tap, and each label's analytics event is
        // logged before its action starts.
        super.onClick(v);
        switch(v.getId()) {
            case R.id.accept_offer_label:
                trackGAEvent(getString(R.string.analytics_label_reply_accept_offer));
                updateOverlay("acceptoffer");
                break;
            case  R.id.decline_offer_label:
                trackGAEvent(getString(R.string.analytics_label_reply_decline_offer));
                updateOverlay("declineoffer");
                break;
            case R.id.view_in_chat_label:
                trackGAEvent(getString(R.string.analytics_label_reply_view_offer));
                // Viewing in chat sends no status update; it only opens the bidding flow and
                // closes the overlay after a delay.
                BiddingFlowActivity.openBiddingFlow(properties.getProperties().getChannelId(), null, SellerOfferStateOverlayActivity.this, BiddingFlowActivity.REQUEST_CODE_MAKE_OFFER);
                finishWithDelay();
                break;
            case R.id.item_is_no_available_label:
                trackGAEvent(getString(R.string.analytics_label_reply_item_no_longer_available));
                updateOverlay("markassold");
                break;
        }
    }
}
