/*
 * Describes one app event: an int type, a title looked up from that type, a category, a free-text
 * data string and string key/value parameters. createEvent is the only code that sets the title
 * and category, because those fields are private with no setters. It resolves the type through
 * Context.getString, so each int in Type serves as a string resource id. Parameters live in a map
 * that addEventParameter creates on first use, and getPreparedEventParameters copies that map into
 * a JSONObject. Type holds the int codes in nested groups, and Parameter holds the string keys.
 */
package com.obvafen.client.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEvent {

	/**
	 * Protected, so instances come from createEvent, a subclass or this package. An instance built
	 * without createEvent has a null title and category, since only createEvent assigns them.
	 */
	protected AppEvent() {
	}

	public int getType() {
		return type;
	}
	
	/**
	 * Changing the type here does not recompute eventTitle, which keeps the title looked up at
	 * creation.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public String getEventTitle() {
		return eventTitle;
	}
	
	/**
	 * Returns an empty string instead of null when no data was put, so callers can use the result
	 * without a null check.
	 */
	public String getEventData() {
		return eventData == null ? "" : eventData;
	}
	
	public void putEventData(String data) {
		this.eventData = data;
	}
	
	public String getEventCategory() {
		return eventCategory;
	}
	
	public Map<String, String> getEventParameters() {
		return eventParameters;
	}

	public Context getContext() {
		return context;
	}
	
	/**
	 * Replacing the context does not regenerate the title either.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Builds a fresh JSONObject on each call by copying every entry of the parameter map, and
	 * returns an empty object when the map is null or empty. Values go in as strings: a map
	 * {itemID=42} becomes {"itemID":"42"}.
	 */
	public JSONObject getPreparedEventParameters() {
		JSONObject nativeParams = new JSONObject();

		if ( this.eventParameters != null && this.eventParameters.size() > 0) {
		    for (Map.Entry<String, String> entry : this.eventParameters.entrySet()) {
                try {
                    nativeParams.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
		}

		return nativeParams;
	}

	/**
	 * Stores the caller's map itself, so later addEventParameter calls write into that same map.
	 * Passing null makes the next addEventParameter start a new HashMap.
	 */
	public void setEventParameters(Map<String, String> list) {
		this.eventParameters = list;
	}
	
	public void addEventParameter(String key, String value) {
		// The map is created lazily on first use; putting a key that already exists replaces its
		// earlier value.
		if (eventParameters == null)
			eventParameters = new HashMap<String, String>();

		eventParameters.put(key, value);
	}		

	/**
	 * Returns an empty title when context is null. Otherwise it asks Context.getString for the
	 * resource with id type and keeps that text unless it is empty, so an empty resource string
	 * also gives an empty title.
	 */
	private static String generateEventTitle(int type, Context context) {
		String title = new String();

		if (context == null) {
            return title;
        }

		if (!TextUtils.isEmpty(context.getString(type))) {
			title = context.getString(type);
		}

		return title;
	}

	/**
	 * Sets the common category and looks up the title once, here, from type and context.
	 */
	public static AppEvent createEvent(int type, Context context) {
		AppEvent event = new AppEvent();
		event.eventCategory = EVENT_CATEGORY_COMMON;
		event.eventTitle = generateEventTitle(type, context);
		event.type = type;
		event.context = context;
		return event;
	}

	/**
	 * Int codes for event types, grouped by feature in nested classes. createEvent passes them to
	 * Context.getString, so each one must be a string resource id that exists in the app. Equal
	 * values give the same title, and getType returns the same int for them.
	 */
	public static final class Type {
		/** Go buttons */
		public static final class Go {
			public static final int COMMENTS = 2131297740;
			public static final int FIND_FRIENDS = 2131297741;
			public static final int ITEM = 2131297742;
			public static final int MANAGE_NETWORKS = 2131297743;
			public static final int MY_FOLLOWERS = 2131297745;
			public static final int MY_FOLLOWING = 2131297746;
			public static final int MY_PURCHASES = 2131297747;
			public static final int MY_RATINGS = 2131297748;
			public static final int NOTIFICATIONS_SETTINGS = 2131297749;
			public static final int OFFERS = 2131297750;
			public static final int POST_TO_FB_GROUPS = 2131297754;
			public static final int OTHERS_FOLLOWERS = 2131297751;
			public static final int OTHERS_FOLLOWING = 2131297752;
			public static final int PROFILE = 2131297755;
			public static final int OTHERS_RATINGS = 2131297753;
			public static final int RECOMMENDED_USERS = 2131297756;
			public static final int SHARE = 2131297757;
			public static final int TELL_MY_FRIENDS = 2131297758;
			public static final int UNI_REGISTRATION = 2131297759;
			public static final int ALERT = 2131297739;
		}
		
		/** UNI */
		public static final class UNI {
			public static final int ENTERED_SCHOOL_CODE = 2131297736;
			public static final int REGISTERED_FOR_UNI = 2131297795;
			public static final int SELECTED_SCHOOL = 2131297819;
			public static final int SHARED_UNI = 2131297824;
		}
		
		/** Location Picker */
		public static final class LocationPicker {
			/**
			 * These four values equal the top-level CHANGED_ITEM_LOCATION,
			 * ENTERED_TEXT_FOR_ADDRESS, TAPPED_TO_NEW_LOCATION and USED_CURRENT_ITEM_LOCATION, so
			 * either name produces the same event.
			 */
			public static final int CHANGED_ITEM_LOCATION = 2131297704;
			public static final int ENTERED_TEXT_FOR_ADDRESS = 2131297737;
			public static final int TAPPED_TO_NEW_LOCATION = 2131297832;
			public static final int USED_CURRENT_ITEM_LOCATION = 2131297835;
		}
		
		/** Facebook Groups Picker */
		public static final class FacebookGroups {
			public static final int CLEAR_GROUPS = 2131297707;
			public static final int DESELECT_GROUPS = 2131297713;
			public static final int ENABLE_FB_GROUP_SHARING = 2131297726;
			public static final int SELECT_GROUPS = 2131297813;
		}
		
		/** Shipping Options */
		public static final class ShippingOptions {
			public static final int DISABLED_MEET_UP = 2131297719;
			public static final int DISABLED_SHIPPING = 2131297720;
			public static final int ENABLED_MEET_UP = 2131297730;
			public static final int ENABLED_SHIPPING = 2131297731;
			public static final int SET_MEET_UP = 2131297820;
			public static final int SET_SHIPPING_COST = 2131297821;
		}
		
		/** Bidding Flow */
		public static final class BiddingFlow {
			public static final int ORDER_COMPLETED = 2131297772;
			public static final int ORDER_DISPUTED = 2131297773;
			public static final int PRESSED_ORDER_PROBLEM = 2131297786;
			public static final int PRESSED_PAY_ONLINE = 2131297787;
			public static final int PRESSED_RECEIVED_ITEM = 2131297788;
			public static final int PRESSED_SHIPPED_ITEM = 2131297789;
			public static final int PRESSED_WE_HANDLE_IT = 2131297790;
		}
		
		/** Checkout */
		public static final class Checkout {
			public static final int ADDED_SHIPPING_ADDRESS = 2131297700;
			public static final int SELECTED_PAYMENT_METHOD = 2131297818;
		}
		
		/**
		 * Top-level codes share one int space with the nested groups, and getType returns the raw
		 * int, so code that tells events apart compares against these constants.
		 */
		public static final int ACCEPTED_OFFER = 2131297699;
		public static final int ATTRIBUTION = 2131297701;
		public static final int BROWSED_CATEGORY = 2131297702;
		public static final int CALLED_SELLER = 2131297703;
		public static final int CHANGED_ITEM_LOCATION = 2131297704;
		public static final int CHAT_TO_BUY = 2131297705;
		public static final int CHOSE_PHOTO = 2131297706;
		public static final int COMMENT_BUTTON_BUYER = 2131297708;
		public static final int COMMENT_TEXT_BUYER = 2131297709;
		public static final int CONFIGURE_FACEBOOK_ACCOUNT = 2131297710;
		public static final int CONFIGURE_FACEBOOK_PAGES = 2131297711;
		public static final int CONFIGURE_TWITTER = 2131297712;
		public static final int DESELECTED_SHARING_ON_LISTING = 2131297714;
		public static final int DISABLE_EMAIL = 2131297715;
		public static final int DISABLE_PUSH = 2131297716;
		public static final int DISABLE_SHARE_LIKES = 2131297717;
		public static final int DISABLE_SHARE_LISTINGS = 2131297718;
		public static final int DISCONNECT_FACEBOOK_ACCOUNT = 2131297721;
		public static final int DISCONNECT_TWITTER = 2131297722;
		public static final int EDIT_EMAIL = 2131297723;
		public static final int EDIT_PROFILE_PICTURE = 2131297724;
		public static final int ENABLE_EMAIL = 2131297725;
		public static final int ENABLE_PUSH = 2131297727;
		public static final int ENABLE_SHARE_LIKES = 2131297728;
		public static final int ENABLE_SHARE_LISTINGS = 2131297729;
		public static final int ITEM_FILTER_SET_CONDITION = 2131297763;
		public static final int ITEM_FILTER_SET_PRICE = 2131297764;
		public static final int ENTERED_LISTING_DESCRIPTION = 2131297732;
		public static final int ENTERED_LISTING_NAME = 2131297733;
		public static final int ENTERED_LISTING_PRICE = 2131297734;
		public static final int ENTERED_OFFER_AMOUNT = 2131297735;
		public static final int ENTERED_TEXT_FOR_ADDRESS = 2131297737;
		public static final int FOLLOWED_SOMEONE = 2131297738;
		public static final int INVITED_A_FRIEND = 2131297760;
		public static final int ITEM_FILTER_SEARCH = 2131297761;
		public static final int ITEM_FILTER_SET_CATEGORY = 2131297762;
		public static final int LEAVE_RATING = 2131297767;
		public static final int LIKED_ITEM = 2131297769;
		public static final int LISTED_ITEM = 2131297770;
		public static final int MADE_ORDER = 2131297771;
		public static final int MADE_OFFER = 2131298044;
		public static final int LEAVE_RATING_DONE = 2131297768;
		public static final int RATING_CANCELLED = 2131297791;
		public static final int RATING_ENTERED_MESSAGE = 2131297792;
		public static final int RATING_SELECTED_ITEM = 2131297793;
		public static final int RATING_SET_STAR = 2131297794;
		public static final int REGISTERED_SOCIAL_NETWORK = 2131297796;
		public static final int RELISTED_ITEM = 2131297797;
		public static final int SCREEN_OPENED = 2131297806;
		public static final int SEARCH_ALERT_DELETED = 2131297807;
		public static final int SEARCH_ALERT_ENTERED_TEXT = 2131297808;
		public static final int SEARCH_ALERT_SELECTED = 2131297809;
		public static final int SEARCHED_ITEM = 2131297810;
		public static final int SEARCHED_USER = 2131297811;
		public static final int SELECT_COUNTRY = 2131297812;
		public static final int SELECTED_LISTING_CATEGORY = 2131297814;
		public static final int SELECTED_LISTING_CONDITION = 2131297815;
		public static final int SELECTED_LISTING_CURRENCY = 2131297816;
		public static final int SELECTED_LISTING_SHARING = 2131297817;

		public static final int SHARED_ITEM_BUYER = 2131297822;
		public static final int SHARED_ITEM_SELLER = 2131297823;
		public static final int SIGNED_UP = 2131297825;
		public static final int SOLD_ITEM = 2131297765;
		public static final int SOLD_ITEM_OTHER = 2131297766;
		public static final int SORTED_FOLLOWING = 2131297826;
		public static final int SORTED_LIKES = 2131297827;
		public static final int SORTED_NEAREST = 2131297828;
		public static final int SORTED_POPULAR = 2131297829;
		public static final int SORTED_RECENT = 2131297830;
		public static final int SORTED_SELLING = 2131297831;
		public static final int TAPPED_TO_NEW_LOCATION = 2131297832;
		public static final int TOOK_PHOTO = 2131297833;
		public static final int UNFOLLOWED_SOMEONE = 2131297834;
		public static final int USED_CURRENT_ITEM_LOCATION = 2131297835;
		public static final int VIEWED_FULL_SCREEN = 2131297836;
		public static final int VIEWED_MAP = 2131297837;

		public static final int APP_OPENED_VIA_PN = 2131297785;
		public static final int PERFORMED_SEARCH = 2131297784;
	}

	/**
	 * String keys for addEventParameter. getPreparedEventParameters copies keys unchanged, so keys
	 * with spaces or capitals, such as "username rated" or "Conversation ID", reach the JSON
	 * exactly as written.
	 */
	public static final class Parameter {
		public static final String FOLLOWER_COUNT = "followerCount";
		public static final String FOLLOWING_COUNT = "followingCount";
		public static final String ITEM_ID = "itemID";
		public static final String USER_ID = "userID";
		public static final String MESSAGE = "message";
		public static final String EMAIL = "email";
		public static final String USERNAME = "username";
		public static final String NAME = "name";
		public static final String LIKE_COUNT = "likeCount";
		public static final String USERNAME_RATED = "username rated";
		public static final String RATING = "rating";
		public static final String SENTIMENT = "sentiment";
		public static final String NOTIFICATION_GROUP = "notification group";

		public static final String LISTING = "listing";
		public static final String PRICE = "price";
		public static final String AMOUNT = "amount";
		public static final String CATEGORY = "category";
		public static final String LOCATION = "location";
		public static final String LAT = "lat";
		public static final String LNG = "lng";
		public static final String TITLE = "title";
		public static final String TYPE = "type";
		public static final String CURRENCY = "currency";

		public static final String CHAT_WITH_BUYER = "chat with buyer";
		public static final String CHAT_WITH_SELLER = "chat with seller";
		public static final String MY_OFFERS = "my offers";
		public static final String MY_PROFILE = "my profile";
		public static final String MY_CHATS = "my chats";

		public static final String SCREEN = "screen";
		public static final String CONVERSATION_ID = "Conversation ID";
		public static final String OFFER_AMOUNT = "Offer Amount";
		public static final String ITEMS_OPENED = "Items opened";
		public static final String PIXELS_SCROLLED_IN_DISCOVER = "Pixels scrolled in discover";
		public static final String ITEMS_SEEN_IN_DISCOVER = "Items seen in discover";
		public static final String PAYMENT_METHOD = "Payment method";
		public static final String QUESTION = "Question";
		public static final String SHARED = "shared";
		public static final String TRACKER = "tracker";
		public static final String TIMES_APP_OPENED_VIA_PUSH = "Times app opened via push";
		public static final String NETWORK_NAME = "network";
		public static final String NETWORKS = "networks";
		public static final String SOLD_WITHIN_APP = "Sold Within App";
		public static final String TIMES_APP_OPENED = "Times app opened";

		public static final String PERSPECTIVE = "perspective";
		public static final String PERSPECTIVE_BUYER = "buyer";
		public static final String PERSPECTIVE_SELLER = "seller";
		public static final String SHARE_URL = "shareURL";
		public static final String USERIDENTIFIER = "userIdentifier";
	}

	/**
	 * Category given to every event that createEvent builds.
	 */
	private static final String EVENT_CATEGORY_COMMON = "APP_EVENT";
	
	/**
	 * eventTitle and eventCategory are written only in createEvent.
	 */
	private String eventTitle;
	/**
	 * May stay null; getEventData turns that into an empty string.
	 */
	private String eventData;
	private Map<String, String> eventParameters;
	private String eventCategory;
	private int type;
	private Context context;
}
