/*
 * Shows a screen of phone and email check boxes, one pair or single box per notification category,
 * backed by the user's Settings from the web service. onCreate binds the boxes and calls loadData,
 * whose callback stores the result in settings, then setData fills each box from one or more
 * server flags and only afterwards attaches this activity as the listener. When a box is toggled,
 * onCheckedChanged writes the new value into every flag behind that box and sends one request
 * naming the category list and channel. It also records an analytics event. A failed request
 * starts loadData again, so the boxes are refilled from the server.
 */
package com.obvafen.client.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obvafen.client.R;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.v2.NotificationSettings;
import com.obvafen.client.model.v2.Settings;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.List;

/**
 * Acts as its own OnCheckedChangeListener, so one onCheckedChanged method serves all eighteen
 * boxes and tells them apart by view id.
 */
public class NotificationsSettingsActivity extends AbstractLoadingActivity implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Each box stands for a category, not for a single server flag. Several boxes summarise many
	 * flags, and only the likes and following activity rows have no email box.
	 */
	private CheckBox newLikesPhone;
	private CheckBox followingActivityPhone;
	private CheckBox offersPhone;
	private CheckBox offersEmail;
	private CheckBox messagesPhone;
	private CheckBox messageEmail;
	private CheckBox commentsPhone;
	private CheckBox commentsEmail;
	private CheckBox reviewPhone;
	private CheckBox reviewEmail;
	private CheckBox updatesBidsPhone;
	private CheckBox updatesBidsEmail;
	private CheckBox updatesWishlistPhone;
	private CheckBox updatesWishlistEmail;
	private CheckBox itemBlockedPhone;
	private CheckBox itemBlockedEmail;
	private CheckBox tipsAndTricksPhone;
	private CheckBox tipsAndTricksEmail;
	
	/**
	 * Last settings object received from the server. It stays null until the first successful
	 * load, and onCheckedChanged edits it in place so that later summaries in setData match what
	 * the user chose.
	 */
	private Settings settings;

	/**
	 * Starts the screen from any Context. No extras are passed, because everything shown is
	 * fetched from the server in onCreate.
	 */
	public static void openNotificationsSettings(Context context) {
		context.startActivity(new Intent(context,
				NotificationsSettingsActivity.class));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reported on every resume, not only on creation, so returning to this screen from another
		// one counts as a new screen view.
		AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_notifications_settings);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_notifications_settings);
		// The up arrow is enabled here; nothing in this class handles it, so the behaviour comes
		// from the base activity or the platform.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The casts rely on the layout declaring each of these ids as a CheckBox. A different
		// widget type under the same id would throw ClassCastException here.
		newLikesPhone = (CheckBox) findViewById(R.id.new_likes_phone_notifications);
		followingActivityPhone = (CheckBox) findViewById(R.id.following_activity_phone_notifications);
		offersPhone = (CheckBox) findViewById(R.id.offers_phone_notifications);
		offersEmail = (CheckBox) findViewById(R.id.offers_email_notifications);
		messagesPhone = (CheckBox) findViewById(R.id.messages_phone_notifications);
		messageEmail = (CheckBox) findViewById(R.id.messages_email_notifications);
		commentsPhone = (CheckBox) findViewById(R.id.comments_phone_notifications);
		commentsEmail = (CheckBox) findViewById(R.id.comments_email_notifications);
		reviewPhone = (CheckBox) findViewById(R.id.review_phone_notifications);
		reviewEmail = (CheckBox) findViewById(R.id.review_email_notifications);
		updatesBidsPhone = (CheckBox) findViewById(R.id.updates_bids_phone_notifications);
		updatesBidsEmail = (CheckBox) findViewById(R.id.updates_bids_email_notifications);
		updatesWishlistPhone = (CheckBox) findViewById(R.id.updates_wishlist_phone_notifications);
		updatesWishlistEmail = (CheckBox) findViewById(R.id.updates_wishlist_email_notifications);
		itemBlockedPhone = (CheckBox) findViewById(R.id.item_blocked_phone_notifications);
		itemBlockedEmail = (CheckBox) findViewById(R.id.item_blocked_email_notifications);
		tipsAndTricksPhone = (CheckBox) findViewById(R.id.tips_and_tricks_phone_notifications);
		tipsAndTricksEmail = (CheckBox) findViewById(R.id.tips_and_tricks_email_notifications);
		
		
		// Loading starts only after every box is bound, because the success callback calls
		// setData, which dereferences all eighteen fields.
		loadData();
	}

	/**
	 * Fetches the settings and fills the screen. It is called from onCreate, from the retry path
	 * and after a failed notification update, so it may run several times during one activity's
	 * life.
	 */
	private void loadData() {
		// Puts the screen into its loading state, which showData(true) in the success callback
		// ends.
		setLoading(true);
		// The callback is tied to this activity, and the activity is also passed as the second
		// argument. The override names suggest the base callback filters results before
		// onHandledWebServiceResult is reached.
		getWebService().getSettings(true, new ActivityDataRequestCallback<Settings>(this, this) {
            @Override
            public void onRetryClicked() {
                // Retry simply repeats the whole load, including the loading state.
                loadData();
            }

            @Override
            public void onHandledWebServiceResult(Settings result) {
                // Settings must be stored before setData runs, because setData reads the field
                // rather than the parameter.
                settings = result;
                setData();
                // The data is revealed only after every box has its value, so the user never sees
                // boxes in their default state.
                showData(true);
	        }
        });
	}
	
	/**
	 * Turns the stored settings into box states and then wires the listeners. If settings is null,
	 * nothing is filled and no listener is attached, so no toggle can reach onCheckedChanged
	 * without settings.
	 */
	private void setData(){
		
		// The null check also guards onCheckedChanged indirectly, since that method dereferences
		// settings without checking it.
		if (settings != null) {
		    NotificationSettings conf = settings.getNotificationSettings();
		    
            // The likes row has only a push box, so the email flag of getLike is never read here.
            boolean newLike = conf.getLike().pushEnabled;
			// One box covers four server flags and shows checked if any of them is on. For
			// example, following off, friend joined on, listed item off and sold item off gives a
			// checked box. Unchecking it later writes false to all four.
			boolean follow = conf.getFollowing().pushEnabled
                    || conf.getFriendJoined().pushEnabled
                    || conf.getListedItem().pushEnabled
                    || conf.getSoldItem().pushEnabled;
            newLikesPhone.setChecked(newLike);
            followingActivityPhone.setChecked(follow);
            
			// Offers map one to one onto a single flag, so each box reflects its channel exactly.
			offersEmail.setChecked(conf.getOfferMade().emailEnabled);
			offersPhone.setChecked(conf.getOfferMade().pushEnabled);
			
			// Messages combine direct texts and announcements. Either one enabled for email is
			// enough to check the email box.
			messageEmail.setChecked(conf.getText().emailEnabled
			        || conf.getAnnouncement().emailEnabled);
			messagesPhone.setChecked(conf.getText().pushEnabled
	                || conf.getAnnouncement().pushEnabled);
			
			commentsEmail.setChecked(conf.getComment().emailEnabled
			        || conf.getMention().emailEnabled);
			commentsPhone.setChecked(conf.getComment().pushEnabled
			        || conf.getMention().pushEnabled);
			
			reviewEmail.setChecked(conf.getRating().emailEnabled);
			reviewPhone.setChecked(conf.getRating().pushEnabled);
			
			// The bids and orders box is the OR of sixteen email flags, so a single enabled
			// reminder keeps it checked. Toggling it in onCheckedChanged sets all sixteen to the
			// same value, which collapses any mixed state.
			updatesBidsEmail.setChecked(conf.getOfferUpdated().emailEnabled
			        || conf.getOfferCancelled().emailEnabled
			        || conf.getOfferDeclined().emailEnabled
			        || conf.getOfferAccepted().emailEnabled
			        || conf.getOfferReminder().emailEnabled
			        || conf.getShipped().emailEnabled
			        || conf.getReceived().emailEnabled
			        || conf.getPaymentPaid().emailEnabled
			        || conf.getMeetupConfirmed().emailEnabled
			        || conf.getShippingCostUpdated().emailEnabled
			        || conf.getReceivingReminder().emailEnabled
			        || conf.getShippingReminder().emailEnabled
			        || conf.getFinalShippingReminder().emailEnabled
			        || conf.getBuyerFeedbackReminder().emailEnabled
			        || conf.getSellerFeedbackReminder().emailEnabled
			        || conf.getOrderCreated().emailEnabled);
			// The same sixteen categories as the email box above, read from their push flags. The
			// phone box and the email box can therefore differ.
			updatesBidsPhone.setChecked(conf.getOfferUpdated().pushEnabled
			        || conf.getOfferCancelled().pushEnabled
                    || conf.getOfferDeclined().pushEnabled
                    || conf.getOfferAccepted().pushEnabled
                    || conf.getOfferReminder().pushEnabled
                    || conf.getShipped().pushEnabled
                    || conf.getReceived().pushEnabled
                    || conf.getPaymentPaid().pushEnabled
                    || conf.getMeetupConfirmed().pushEnabled
                    || conf.getShippingCostUpdated().pushEnabled
                    || conf.getReceivingReminder().pushEnabled
                    || conf.getShippingReminder().pushEnabled
                    || conf.getFinalShippingReminder().pushEnabled
                    || conf.getBuyerFeedbackReminder().pushEnabled
                    || conf.getSellerFeedbackReminder().pushEnabled
                    || conf.getOrderCreated().pushEnabled);
			
			updatesWishlistEmail.setChecked(conf.getSearchAlert().emailEnabled);
			updatesWishlistPhone.setChecked(conf.getSearchAlert().pushEnabled);
			
			itemBlockedEmail.setChecked(conf.getWarningContent().emailEnabled);
			itemBlockedPhone.setChecked(conf.getWarningContent().pushEnabled);
			
			// Six periodic and tip categories share one box per channel. Any one of them enabled
			// checks the box.
			tipsAndTricksEmail.setChecked(conf.getTipReducePrice().emailEnabled
			        || conf.getTipRelistPopularItem().emailEnabled
			        || conf.getWeeklyReminder().emailEnabled
			        || conf.getWeeklyLog().emailEnabled
			        || conf.getMonthylReminder().emailEnabled
			        || conf.getBiMonthlyReminder().emailEnabled);
			tipsAndTricksPhone.setChecked(conf.getTipReducePrice().pushEnabled
                    || conf.getTipRelistPopularItem().pushEnabled
                    || conf.getWeeklyReminder().pushEnabled
                    || conf.getWeeklyLog().pushEnabled
                    || conf.getMonthylReminder().pushEnabled
                    || conf.getBiMonthlyReminder().pushEnabled);
			
			// On the first fill, listeners are attached only after every setChecked call, so
			// filling the boxes does not call onCheckedChanged and sends no updates.
			newLikesPhone.setOnCheckedChangeListener(this);
			followingActivityPhone.setOnCheckedChangeListener(this);
			offersPhone.setOnCheckedChangeListener(this);
			offersEmail.setOnCheckedChangeListener(this);
			messagesPhone.setOnCheckedChangeListener(this);
			messageEmail.setOnCheckedChangeListener(this);
			commentsPhone.setOnCheckedChangeListener(this);
			commentsEmail.setOnCheckedChangeListener(this);
			reviewPhone.setOnCheckedChangeListener(this);
			reviewEmail.setOnCheckedChangeListener(this);
			updatesBidsPhone.setOnCheckedChangeListener(this);
			updatesBidsEmail.setOnCheckedChangeListener(this);
			updatesWishlistPhone.setOnCheckedChangeListener(this);
			updatesWishlistEmail.setOnCheckedChangeListener(this);
			itemBlockedEmail.setOnCheckedChangeListener(this);
			itemBlockedPhone.setOnCheckedChangeListener(this);
			tipsAndTricksEmail.setOnCheckedChangeListener(this);
			tipsAndTricksPhone.setOnCheckedChangeListener(this);
			
		}
        
    }

	/**
	 * Maps the toggled box to its category list, channel and analytics group, and mirrors the new
	 * state into every local flag behind that box. After the switch it sends one server update and
	 * one event. Each box given this listener has a case, so all three values are set before they
	 * are used.
	 */
	@Override
	public void onCheckedChanged(CompoundButton btn, boolean checked) {
		// Stays null and isPush stays true only if an id matches no case. In that case
		// updateSettings would receive a null list and the "push" channel.
		List<String> notifications = null;
		boolean isPush = true;
		String eventGroup = null;
	     switch (btn.getId()) {
	        case R.id.new_likes_phone_notifications:
	            // Only the phone box is wired to this case, so the comparison yields true and the
	            // push flag is written.
	            isPush = btn.getId() == R.id.new_likes_phone_notifications;
	            notifications = NotificationSettings.CommunicationCategories.NEW_LIKES;
	            eventGroup = getString(R.string.analytics_event_parameter_new_likes);
	            if (isPush) {
	                // The local flag is changed before the request is sent. A later setData, for
	                // example after a reload, then starts from the user's choice rather than the
	                // previous value.
	                settings.getNotificationSettings().getLike().pushEnabled = btn.isChecked();
	            } else {
                    settings.getNotificationSettings().getLike().emailEnabled = btn.isChecked();
                }
            break;
	        case R.id.following_activity_phone_notifications:
                // As with likes, only the phone box reaches this case. All four grouped push flags
                // get the same value, which matches the OR used in setData.
                isPush = btn.getId() == R.id.following_activity_phone_notifications;
                notifications = NotificationSettings.CommunicationCategories.FOLLOWING_ACTIVITY;
                eventGroup = getString(R.string.analytics_event_parameter_following_activity);
                if (isPush) {
                    settings.getNotificationSettings().getFollowing().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getFriendJoined().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getListedItem().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getSoldItem().pushEnabled = btn.isChecked();
                } else {
                    settings.getNotificationSettings().getFollowing().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getFriendJoined().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getListedItem().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getSoldItem().emailEnabled = btn.isChecked();
                }
            break;
	        case R.id.offers_phone_notifications:
	        case R.id.offers_email_notifications:
	            // Phone and email boxes share one case. The id decides the channel; for example,
	            // toggling the offers email box gives isPush false, writes emailEnabled and sends
	            // the method "email".
	            isPush = btn.getId() == R.id.offers_phone_notifications;
	            notifications = NotificationSettings.CommunicationCategories.NEW_OFFERS;
	            eventGroup = getString(R.string.analytics_event_parameter_new_offers);
	            if (isPush) {
	                settings.getNotificationSettings().getOfferMade().pushEnabled = btn.isChecked();
	            } else {
                    settings.getNotificationSettings().getOfferMade().emailEnabled = btn.isChecked();
                }
            break;
	        case R.id.messages_phone_notifications:
	        case R.id.messages_email_notifications:
                isPush = btn.getId() == R.id.messages_phone_notifications;
                notifications = NotificationSettings.CommunicationCategories.NEW_MESSAGES;
                eventGroup = getString(R.string.analytics_event_parameter_new_offers);
                if (isPush) {
                    settings.getNotificationSettings().getText().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getAnnouncement().pushEnabled = btn.isChecked();
                } else {
                    settings.getNotificationSettings().getText().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getAnnouncement().emailEnabled = btn.isChecked();
                }
            break;
            case R.id.comments_phone_notifications:
            case R.id.comments_email_notifications:
                isPush = btn.getId() == R.id.comments_phone_notifications;
                notifications = NotificationSettings.CommunicationCategories.NEW_COMMENTS;
                eventGroup = getString(R.string.analytics_event_parameter_new_comments);
                if (isPush) {
                    settings.getNotificationSettings().getComment().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getMention().pushEnabled = btn.isChecked();
                } else {
                    settings.getNotificationSettings().getComment().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getMention().emailEnabled = btn.isChecked();
                }
            break;
            case R.id.review_phone_notifications:
	        case R.id.review_email_notifications:
	            isPush = btn.getId() == R.id.review_phone_notifications;
                notifications = NotificationSettings.CommunicationCategories.NEW_REVIEW;
                eventGroup = getString(R.string.analytics_event_parameter_new_review);
                if (isPush) {
                    settings.getNotificationSettings().getRating().pushEnabled = btn.isChecked();
                } else {
                    settings.getNotificationSettings().getRating().emailEnabled = btn.isChecked();
                }
            break;
	        case R.id.updates_bids_phone_notifications:
	        case R.id.updates_bids_email_notifications:
	            // Sets the same sixteen flags that setData ORs together. The order of assignments
	            // does not matter, since each flag gets the same value.
	            isPush = btn.getId() == R.id.updates_bids_phone_notifications;
                notifications = NotificationSettings.CommunicationCategories.UPDATE_FROM_BID;
                eventGroup = getString(R.string.analytics_event_parameter_item_updates_bids);
                if (isPush) {
                    settings.getNotificationSettings().getOfferUpdated().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getOfferCancelled().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getOfferDeclined().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getOfferAccepted().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getOfferReminder().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getOrderCreated().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getShipped().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getReceived().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getPaymentPaid().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getMeetupConfirmed().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getShippingCostUpdated().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getReceivingReminder().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getShippingReminder().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getFinalShippingReminder().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getBuyerFeedbackReminder().pushEnabled = btn.isChecked();
                    settings.getNotificationSettings().getSellerFeedbackReminder().pushEnabled = btn.isChecked();
                } else {
                    settings.getNotificationSettings().getOfferUpdated().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getOfferCancelled().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getOfferDeclined().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getOfferAccepted().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getOfferReminder().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getOrderCreated().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getShipped().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getReceived().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getPaymentPaid().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getMeetupConfirmed().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getShippingCostUpdated().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getReceivingReminder().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getShippingReminder().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getFinalShippingReminder().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getBuyerFeedbackReminder().emailEnabled = btn.isChecked();
                    settings.getNotificationSettings().getSellerFeedbackReminder().emailEnabled = btn.isChecked();
                }
            break;
	        case R.id.updates_wishlist_phone_notifications:
            case R.id.updates_wishlist_email_notifications:
                isPush = btn.getId() == R.id.updates_wishlist_phone_notifications;
                notifications = NotificationSettings.CommunicationCategories.UPDATE_FROM_WISH_LIST;
                eventGroup = getString(R.string.analytics_event_parameter_item_updates_wishlist);
                if (isPush) {
                    settings.getNotificationSettings().getSearchAlert().pushEnabled = btn.isChecked();
                } else {
                    settings.getNotificationSettings().getSearchAlert().emailEnabled = btn.isChecked();
                }
            break;
	        case R.id.item_blocked_phone_notifications:
            case R.id.item_blocked_email_notifications:
                isPush = btn.getId() == R.id.item_blocked_phone_notifications;
                notifications = NotificationSettings.CommunicationCategories.ITEM_BLOCKED;
                eventGroup = getString(R.string.analytics_event_parameter_item_blocked);
                if (isPush) {
                    settings.getNotificationSettings().getWarningContent().pushEnabled = btn.isChecked();
                } else {
                    settings.getNotificationSettings().getWarningContent().emailEnabled = btn.isChecked();
                }
            break;
	        case R.id.tips_and_tricks_phone_notifications:
            case R.id.tips_and_tricks_email_notifications:
                isPush = btn.getId() == R.id.tips_and_tricks_phone_notifications;
                notifications = NotificationSettings.CommunicationCategories.TIPS_AND_TRICKS;
                eventGroup = getString(R.string.analytics_event_parameter_tips_and_tricks);
                // The checked state is read once and reused for all six assignments; it is the
                // same value as the checked parameter.
                boolean isChecked = btn.isChecked();
                if (isPush) {
                    settings.getNotificationSettings().getTipReducePrice().pushEnabled = isChecked;
                    settings.getNotificationSettings().getTipRelistPopularItem().pushEnabled = isChecked;
                    settings.getNotificationSettings().getWeeklyReminder().pushEnabled = isChecked;
                    settings.getNotificationSettings().getWeeklyLog().pushEnabled = isChecked;
                    settings.getNotificationSettings().getMonthylReminder().pushEnabled = isChecked;
                    settings.getNotificationSettings().getBiMonthlyReminder().pushEnabled = isChecked;
                } else {
                    settings.getNotificationSettings().getTipReducePrice().emailEnabled = isChecked;
                    settings.getNotificationSettings().getTipRelistPopularItem().emailEnabled = isChecked;
                    settings.getNotificationSettings().getWeeklyReminder().emailEnabled = isChecked;
                    settings.getNotificationSettings().getWeeklyLog().emailEnabled = isChecked;
                    settings.getNotificationSettings().getMonthylReminder().emailEnabled = isChecked;
                    settings.getNotificationSettings().getBiMonthlyReminder().emailEnabled = isChecked;
                }
            break;
        }
        // The channel string sent to the server is derived from isPush: "push" for phone boxes,
        // "email" otherwise. The category list comes from the constant chosen in the case.
        updateSettings(notifications, isPush ? ("push") : "email", btn.isChecked());
        // The event type depends only on whether the box is now checked, with the group string
        // from the case as its parameter.
        sendEvent(btn.isChecked() ? R.string.analytics_event_enable_push : R.string.analytics_event_disable_push, eventGroup);
    }
	
	/**
	 * Builds an analytics event of the given string resource type for this activity, tags it with
	 * the notification group, and hands it to the shared event manager.
	 */
	private void sendEvent(int type, String group) {
        AppEvent event = AppEvent.createEvent(type, this);
        // The group string is localised through getString in each case, so the logged value
        // follows the resource text.
        event.addEventParameter("notification group", group);
        AppEventManager.getInstance().createEvent(event);
    }

	/**
	 * The result is ignored. After a failed request the server keeps the old value, so the
	 * settings are loaded again and the boxes show what the server holds.
	 */
	private void updateSettings(List<String> notifications, String method, boolean state) {
	    // The request carries a whole category list, one channel and one boolean. The server sees
	    // only the summarised choice, not the individual flags set locally in onCheckedChanged.
	    getWebService().setNotificationState(
	            notifications,
	            method,
	            state,
	            new DataRequestCallback<Void>() {

	                /**
	                 * Empty method
	                 */
	                @Override
	                public void onWebServiceResult(final Void result) {
	                }

	                @Override
	                public void onWebServiceException(final Exception exception) {
	                    // Reloading refetches the settings and runs setData again, which
	                    // overwrites the boxes and the local settings field with the server's
	                    // current state.
	                    loadData();
	                }

	            });
    }

}
