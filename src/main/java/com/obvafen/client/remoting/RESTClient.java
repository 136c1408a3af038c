/*
 * Wraps the marketplace back end's JSON web services in blocking calls that each build a request
 * body and return a result, mostly as JSON text. Each public method picks an endpoint with
 * getResourceURI, fills a JSONObject through the addBodyMember helpers and addAuthorizationInfo,
 * then calls post, get or postMultipart. Those funnel into doRequest, which checks connectivity,
 * sends the body through a fresh Restlet client, parses the reply and retries once after a pause
 * when the reply status is the generic error. It then reports failing replies to Crashlytics and
 * turns non-zero statuses into exceptions. The public method usually unwraps one member of the
 * reply before returning it as text.
 */
package com.obvafen.client.remoting;

import android.content.res.Resources;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.BuildConstants;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.AlertFilter;
import com.obvafen.client.model.Auth;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.Location;
import com.obvafen.client.model.Notification;
import com.obvafen.client.model.OverlayInsertion;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.model.payment.Address;
import com.obvafen.client.model.payment.AddressFilter;
import com.obvafen.client.model.payment.BankPaymentProfile;
import com.obvafen.client.model.payment.OrderFilter;
import com.obvafen.client.model.payment.OrderInsertion;
import com.obvafen.client.model.payment.OrderPaidParameters;
import com.obvafen.client.model.payment.Payment;
import com.obvafen.client.model.payment.PaypalPaymentProfile;
import com.obvafen.client.model.sell.Brand;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.model.v2.Passport;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.model.v2.SellingSummaryFilter;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.model.v2.UtmAnalytics;

import com.obvafen.client.tool.FabricLogger;
import com.obvafen.client.tool.NetworkUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvavo.common.util.Logger;
import com.zenvavo.common.util.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.ext.html.FormData;
import org.restlet.ext.html.FormDataSet;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.util.Series;

/**
 * Holds no per-request state: every call builds its own Context, Client and ClientResource, so the
 * only shared fields are the application and its resources, set once in the constructor.
 */
public class RESTClient {

	/**
	 * Secondary error code in a reply, read next to the status; throwExceptionOnError only uses it
	 * to tell the blocked-user case apart when the status is the malformed-request value.
	 */
	private static final String KEY_CODE = "errorCode";

	/**
	 * Members read from a reply only when its status is STATUS_AUTHORIZEOAUTHSCOPES, and handed to
	 * AuthorizeOAuthScopesException; when a member is absent the exception gets an empty string.
	 */
	private static final String KEY_ACTION = "action";
	private static final String KEY_INFO = "info";

	/**
	 * Values callers pass as the perspective parameter, for example to ratings and getMyOffers,
	 * which send them unchanged inside the q object.
	 */
	public static final String PERSPECTIVE_BUYER = "buyer";
	public static final String PERSPECTIVE_SELLER = "seller";

	public static final String OFFER_STATE_ACTIVE = "active";
	public static final String OFFER_STATE_HISTORY = "history";

	/**
	 * Values of the reply's "s" member. getResultCode and throwExceptionOnError read it with
	 * optInt, so a reply without "s" counts as 0, the success value.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1;
	public static final int STATUS_MALFORMED_REQUEST = 2;
	public static final int STATUS_UNAUTHORIZED = 3;
	public static final int STATUS_APP_OUTDATED = 4;
	public static final int STATUS_AUTHORIZEOAUTHSCOPES = 5;
	/**
	 * Compared against the reply's errorCode member, not its status: only a status of 2 together
	 * with an errorCode of 8 raises UserIsBlockedException.
	 */
	public static final int STATUS_BLOCKED = 8;

	/**
	 * Passed to ClientResource.setRetryAttempts, so Restlet itself makes no extra attempts; the
	 * single resend after a generic error is done by hand in doRequest and postMultipart.
	 */
	private static final int RETRY_ATTEMPTS = 0;

	public static final String ACTION_REGISTER_USERNAME = "registerUsername";

	public static final String ACTION_CONFIRM_EMAIL = "confirmEmail";

	/**
	 * Reply status key; authenticate and getBiddingFlow remove this member before returning the
	 * reply to the caller.
	 */
	private static final String KEY_STATUS = "s";
	/**
	 * Name of the nested object that carries userID and accessToken in a request body;
	 * reportApiError looks inside it to mask the token.
	 */
	private static final String KEY_AUTH = "a";
	private static final String KEY_AUTH_USER_ID = "userID";
	private static final String KEY_AUTH_ACCESS_TOKEN = "accessToken";

	/**
	 * Sent as the "length" member by getRecommendUsers, so one call asks for 20 recommended users.
	 */
	private static final int MAX_RECOMMENDED_USERS_LENGTH = 20;

	/**
	 * Used for the connectivity check in the request methods, for the user agent and to load the
	 * localised error messages put into exceptions.
	 */
	private VizaarApplication application;
	private Resources resources;

	/**
	 * Protected, so instances are created by code in this package or by subclasses; the resources
	 * are cached once here for the network error strings.
	 */
	protected RESTClient(VizaarApplication application) {
		this.application = application;
		resources = application.getResources();

	}

	/**
	 * THIS METHOD WRAPS : POST /1/updateOverlay
	 */
	public String updateOverlay(String authUserId, String authAccessToken, OverlayInsertion overlay) {
        // Version 1 builds the address server host + "/1/updateOverlay".
        String uri = getResourceURI("updateOverlay", 1);

		// Create body
        JSONObject body = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, authUserId, authAccessToken);

		try {
			
			// Jackson turns the overlay into JSON text and org.json parses that text back, so the
			// overlay nests as an object under "overlay"; if either step throws, the stack trace
			// is printed and the request still goes out without the overlay member.
			ObjectMapper mapper = new ObjectMapper();
			String overlayInsertionAsString = mapper.writeValueAsString(overlay);
			JSONObject overlayAsJSON = new JSONObject(overlayInsertionAsString);
				// Add overlay information
			addBodyMember(body, "overlay", overlayAsJSON);
			
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The whole reply envelope, including its "s" status, is returned as text.
		JSONObject jsonResult = post(uri, body);
		return jsonResult.toString();
		
	}
	
	
	/**
	 * Sends only authorization to the overlays endpoint and returns the whole reply envelope as
	 * text.
	 */
	public String getOverlays(String authUserId, String authAccessToken) {
        String uri = getResourceURI("overlays", 1);

		// Create body
        JSONObject body = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, authUserId, authAccessToken);
		
		JSONObject jsonResult = post(uri, body);
		return jsonResult.toString();
	}
	
	
	/**
	 * THIS METHOD WRAPS : POST /1/overlay
	 */
	public String getDisplayOverlay(String authUserId, String authAccessToken, String overlayType) {
		// Posts the overlay type to the overlay endpoint; getOverlayProperties sends exactly the
		// same body to the same endpoint, so the two differ only in how callers use the returned
		// envelope.
		String uri = getResourceURI("overlay", 1);

		// Create body
		JSONObject body = new JSONObject();

		// Add authorization information
		addAuthorizationInfo(body, authUserId, authAccessToken);

		// Add overlay information
		addBodyMember(body, "type", overlayType);

		JSONObject resultJson = post(uri, body);

		return resultJson.toString();
	}
	
	/**
	 * THIS METHOD WRAPS : POST /1/overlay
	 */
	public String getOverlayProperties(String authUserId, String authAccessToken, String overlayType) {
		// Same request as getDisplayOverlay: authorization plus "type", returning the full reply
		// text.
		String uri = getResourceURI("overlay", 1);

		// Create body
		JSONObject body = new JSONObject();

		// Add authorization information
		addAuthorizationInfo(body, authUserId, authAccessToken);

		// Add overlay information
		addBodyMember(body, "type", overlayType);

		JSONObject resultJson = post(uri, body);

		return resultJson.toString();
	}
	
	/**
	 * THIS METHOD WRAPS : POST /4/categories
	 * 
	 * Get category tree with category contexts
	 */
	public String getCategories(String authUserId, String authAccessToken) {
	    // Version 4 of the categories endpoint, so the address ends in "/4/categories".
	    String uri = getResourceURI("categories", 4);

	    // Create body
	    JSONObject body = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, authUserId, authAccessToken);

	    JSONObject jsonReturn = post(uri, body);
	    // Only the categories array is returned; the reply must carry it, because optJSONArray
	    // gives null for a missing or non-array member and toString is called on the result.
	    String returnString = jsonReturn.optJSONArray("categories").toString();

	    return returnString;
	}


	public String logIn(Passport passport, String language, String deviceId) {

		// A null passport returns an empty string without any network call, so callers must treat
		// "" as no result.
		if (passport == null)
			return "";

		
		// Login carries no authorization object; the passport JSON goes under "p", the key that
		// reportApiError masks when the call fails.
		String uri = getResourceURI("logIn", 2);

		// Create body
		JSONObject body = new JSONObject();

		// Add passport
		addBodyMember(body, "p", passport.getJSON());

		// Add language
		addBodyMember(body, "language", language);

		// add device id
		addBodyMember(body, "deviceID", deviceId);

		JSONObject returnJSON = post(uri, body);

		return returnJSON.toString();

	}

	public String authenticate(String authUserId, String authAccessToken, Passport passport, Location location, String language, String deviceId) {
        // Version 3 of authenticate; location is optional while the passport is required, since
        // getJSON is called on it without a null check.
        String uri = getResourceURI("authenticate", 3);

		// Create body
        JSONObject body = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, authUserId, authAccessToken);

        // Add language
        addBodyMember(body, "language", language);

        // Add location
        if(location != null) {
        	addBodyMember(body, "location", location.getJSON());
        }

        // Add passport
        addBodyMember(body, "p", passport.getJSON());
        // The device id is sent only when it is non-empty, unlike logIn, which passes it through
        // addBodyMember and so only drops a null.
        if (!TextUtils.isEmpty(deviceId)) {
        	addBodyMember(body, "deviceID", deviceId);
		}

        JSONObject jsonReturn = post(uri, body);
        // The status member is stripped so the returned text holds only the payload; by this point
        // doRequest has already thrown for any non-zero status.
        jsonReturn.remove(KEY_STATUS);

        return jsonReturn.toString();
	}
	
    /**
     * POST /2/register
     */
    public String emailRegisterV2(Passport passport, String language, String deviceId, UpdateProfile upProfile) {
        // Registration goes to version 2 and carries no authorization, as the account does not
        // exist yet.
        String uri = getResourceURI("register", 2);

        // Create body
        JSONObject body = new JSONObject();

        // Add passport
        addBodyMember(body, "p", passport.getJSON());

        // Add language
        addBodyMember(body, "language", language);

        if (!TextUtils.isEmpty(deviceId)) {
            addBodyMember(body, "deviceID", deviceId);
        }

        // These use addBodyMember, whose putOpt drops null values, so a null username, country or
        // city is left out of the body rather than sent as null.
        addBodyMember(body, "username", upProfile.username);
        addBodyMember(body, "country", upProfile.country);
        addBodyMember(body, "city", upProfile.city);

        JSONObject jsonReturn = post(uri, body);

        return jsonReturn.toString();
    }

    /**
     * WRAPS POST /2/registerUsername
     */
    @Deprecated
    public String registerUsername(String authUserId, String authAccessToken, String username) {

        // No version argument, so getResourceURI maps version 0 to 2 and the address ends in
        // "/2/registerUsername".
        String uri = getResourceURI("registerUsername");

        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(parameters, "username", username);
        addBodyMember(body, "q", parameters);

        JSONObject jsonReturn = post(uri, body);

        // optString yields an empty string when the reply lacks registrationStatus.
        return jsonReturn.optString("registrationStatus");
    }

	/**
	 * POST /1/shoppingLists
	 */
	public String getShoppingLists(String authUserId, String authAccessToken, String resolution) {
		// The single resolution is wrapped in a one-element JSON array under "resolutions".
		String uri = getResourceURI("shoppingLists", 1);

		JSONObject body = new JSONObject();

		JSONArray resolutions = new JSONArray();

		resolutions.put(resolution);

		try {
			// A JSONException here is ignored, so the request is still sent without the
			// resolutions member.
			body.put("resolutions", resolutions);
		} catch (JSONException e) {
		}

		// Add authorization information
		addAuthorizationInfo(body, authUserId, authAccessToken);

		JSONObject jsonReturn = post(uri, body);

		return jsonReturn.toString();
	}

	/**
	 * POST /1/myMarketplaces
	 */
	public String myMarketplaces(String userId, String accessToken) {
		String uri = getResourceURI("myMarketplaces", 1);

		// Create body
        JSONObject body = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        JSONObject jsonReturn = post(uri, body);
        // Returns the marketplaces array alone; the reply must contain it or toString fails on
        // null.
        String returnString = jsonReturn.optJSONArray("marketplaces").toString();

        return returnString;
	}

	/**
	 * POST /1/marketplace
	 */
	public String marketplace(String marketplaceId) {
		// Needs no authorization; the marketplace id alone selects the record.
		String uri = getResourceURI("marketplace", 1);

		// Create body
        JSONObject body = new JSONObject();

        // Add marketplaceid
        addBodyMember(body, "marketplaceId", marketplaceId);

        JSONObject jsonReturn = post(uri, body);
        // optString renders the nested marketplace object as its JSON text, and yields "" when it
        // is missing.
        String returnString = jsonReturn.optString("marketplace");

        return returnString;
	}

	/**
	 * POST /1/marketplaces
	 *
	 * WRAPS POST /1/marketplaces
	 */

	public String marketplaces(String countryName) {
		String uri = getResourceURI("marketplaces", 1);

		// Create body
        JSONObject body = new JSONObject();

        // Add country
        addBodyMemberIfNotNull(body, "country", countryName);

        JSONObject jsonReturn = post(uri, body);
        String returnString = jsonReturn.optJSONArray("marketplaces").toString();

        return returnString;
	}

	/**
	 * POST /1/createRequestForNewMarketplace
	 * WRAPS POST /1/createRequestForNewMarketplace
	 */
	public void createRequestForNewMarketplace(String name, String email) {
		// The reply is discarded, but doRequest still throws when its status is non-zero, so
		// callers learn of failure only through exceptions.
		String uri = getResourceURI("createRequestForNewMarketplace", 1);

		// Create body
        JSONObject body = new JSONObject();

        // Add parameters
        JSONObject parameters = new JSONObject();
        addBodyMember(parameters, "name", name);
        addBodyMember(parameters, "email", email);

        addBodyMember(body, "q", parameters);

        post(uri, body);
	}

	/**
	 * POST /1/joinMarketplace
	 *
	 * WRAPS POST /1/joinMarketplace
	 */
	public String joinMarketplace(String userId, String accessToken, String marketplaceId, String email, String sharedSecret, String referrer) {
		String uri = getResourceURI("joinMarketplace", 1);

		// Create body
        JSONObject body = new JSONObject();

        // The verification object is always attached, even when both email and shared secret are
        // empty and it serialises as {}.
        JSONObject verification = new JSONObject();
        if( !TextUtils.isEmpty(email) )
        	addBodyMember(verification, "email", email);

        if( !TextUtils.isEmpty(sharedSecret) )
        	addBodyMember(verification, "sharedSecret", sharedSecret);

        addBodyMember(body, "marketplaceID", marketplaceId);
        addBodyMember(body, "verification", verification);
        // The referrer member is sent only for a non-empty value.
        addBodyMemberIfNotEmpty(body, "referrer", referrer);

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        JSONObject jsonReturn = post(uri, body);
        // Returns the status member of the reply as text, "" when absent.
        String returnString = jsonReturn.optString("status");

        return returnString;
	}

	/**
	 * POST /1/leaveMarketplace
	 *
	 * WRAPS POST /1/leaveMarketplace
	 */
	public void leaveMarketplace(String userId, String accessToken, String marketplaceId) {
		// Like createRequestForNewMarketplace, nothing is returned and failures surface as
		// exceptions from doRequest.
		String uri = getResourceURI("leaveMarketplace", 1);

		// Create body
        JSONObject body = new JSONObject();

        addBodyMember(body, "marketplaceID", marketplaceId);

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        post(uri, body);
	}


	/**
	 * POST /2/createSearchAlert
	 *
	 * WRAPS POST /2/createSearchAlert
	 */
	public String createSearchAlert(String userId, String accessToken,
			String string, List<String> categories, List<String> conditions) {
		// WRAPS POST /2/createSearchAlert
		String uri = getResourceURI("createSearchAlert");

		// The criteria go in a nested object under "s"; in requests that key has nothing to do
		// with the "s" status key of replies.
		JSONObject body = new JSONObject();
		JSONObject parameters = new JSONObject();

		// Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        addBodyMember(parameters, "string", string);
        // Each list is copied into a JSON array, so an empty list is sent as [].
        addBodyMember(parameters, "category", new JSONArray(categories));
        addBodyMember(parameters, "condition", new JSONArray(conditions));

		addBodyMember(body, "s", parameters);

		JSONObject result = post(uri, body);

		// Returns the new alert's searchID, or "" when the reply omits it.
		return result.optString("searchID");
	}


    /**
     * POST /2/shareGeneric
     *
     * WRAPS POST /2/shareGeneric
     */
    public void shareGeneric(String authUserId, String authAccessToken, String message, String link, String attachment, List<String> networks) {
        // Version 0 resolves to "/2/shareGeneric"; link and image are sent only when non-null.
        String uri = getResourceURI("shareGeneric");

        // Create body
        JSONObject body = new JSONObject();

        addBodyMember(body, "message", message);
        addBodyMemberIfNotNull(body, "link", link);
        addBodyMemberIfNotNull(body, "image", attachment);
        // Networks are attached only for a non-empty list, so an empty list and null both mean no
        // networks member.
        if( networks != null && networks.size() > 0 ) {
        	addBodyMemberIfNotNull(body, "networks", new JSONArray(networks));
        }

        // Add authorization information
        addAuthorizationInfo(body, authUserId, authAccessToken);

        post(uri, body);
    }

	/**
	 * POST /2/dismissAllAlerts
	 *
	 * WRAPS POST /2/dismissAllAlerts
	 */
	public void dismissAllAlerts(String userId, String accessToken) {
		// WRAPS POST /2/dismissAllAlerts
		String uri = getResourceURI("dismissAllAlerts");

		// Body is only the authorization object; the reply is ignored apart from error statuses.
		JSONObject body = new JSONObject();

		// Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

		post(uri, body);
	}

	/**
	 * POST /2/alertsCount
	 */
	public String alertsCount(String userId, String accessToken) {
		// WRAPS POST /2/alertsCount
		String uri = getResourceURI("alertsCount");

		JSONObject body = new JSONObject();

		// Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

    	JSONObject jsonReturn = post(uri, body);
    	// The count comes back as text, so callers parse it; an absent member gives "".
    	return jsonReturn.optString("alertsCount");
	}

    /**
     * POST /3/itemsRequiringRating
     *
     * WRAPS POST /3/itemsRequiringRating
     */
    public String itemsRequiringRating(String targetUserId, String userId, String accessToken) {
        // Version 3 endpoint; the caller's own credentials go in "a" and the user whose items are
        // asked about goes in q.
        String uri = getResourceURI("itemsRequiringRating", 3);

        // Create body
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, userId, accessToken);

        // The q object is added only when a target user id is given, so an empty id sends
        // authorization alone.
        if (targetUserId != null && targetUserId.length() > 0) {
            addBodyMember(parameters, "userID", targetUserId);
            addBodyMember(body, "q", parameters);
        }
        JSONObject jsonReturn = post(uri, body);
        // Only the itemsRequiringRating array is returned.
        String returnString = jsonReturn.optJSONArray("itemsRequiringRating").toString();

        return returnString;
    }

	/**
	 * POST /1/setNotificationState
	 *
	 * WRAPS POST /1/setNotificationState
	 */
	public void setNotificationState(String userId, String accessToken, List<String> notifications, String deliveryType, boolean deliveryState) {
		// All listed notifications get the same delivery type and on/off state in one request.
		String uri = getResourceURI("setNotificationState", 1);

		JSONObject body = new JSONObject();

		addBodyMember(body, "notifications", new JSONArray(notifications));
		addBodyMember(body, "deliveryType", deliveryType);
		addBodyMember(body, "state", deliveryState);

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        post(uri, body);
	}

	/**
	 * POST /1/notificationStatus
	 *
	 * WRAPS POST /1/notificationStatus
	 */
	public void setNotificationStatus(String userId, String accessToken, Notification notification) {
		// The notification is serialised with its own toJsonObject and nested under
		// "notification".
		String uri = getResourceURI("notificationStatus", 1);

		JSONObject body = new JSONObject();

		addBodyMember(body, "notification", notification.toJsonObject());

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        post(uri, body);
	}

    /**
     * WRAPS POST /3/leaveRating
     */
    public void leaveRating(String userId, String accessToken, String targetUserId, Message.Rating rating) {
        String uri = getResourceURI("leaveRating", 3);

        // build parameters
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();
        try {
            // The rating's text form is parsed back into an object so a member can be removed
            // before sending.
            JSONObject ratingData = new JSONObject(rating.toString());
            // The read flag is dropped so the rating sent under "m" carries no read state.
            ratingData.remove("read");
            addBodyMember(parameters, "userID", targetUserId);
            addBodyMember(body, "q", parameters);

            addBodyMember(body, "m", ratingData);

            // Add authorization information
            addAuthorizationInfo(body, userId, accessToken);
        } catch (Exception e) {
        }

        // post request
        post(uri, body);
    }

    /**
     * POST /2/ratings
     */
    public String ratings(String userId, String accessToken, String targetUserId, String perspective) {
		// Version 0 maps to "/2/ratings"; the target user and perspective travel together inside
		// q.
		String uri = getResourceURI("ratings");
		JSONObject body = new JSONObject();
		JSONObject parameters = new JSONObject();

		addBodyMember(parameters, "userID", targetUserId);
		addBodyMember(parameters, "perspective", perspective);
		addBodyMember(body, "q", parameters);

		// Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        JSONObject jsonReturn = post(uri, body);
        String returnString = jsonReturn.optJSONArray("ratings").toString();

        return returnString;
	}

    /**
     * WRAPS POST /2/acceptOffer
     */
    public void acceptOffer(String userId, String accessToken, String collectionID) {

        // acceptOffer, declineOffer and cancelOffer send the same shape, authorization plus q
        // holding the collectionID, and differ only in endpoint and version.
        String uri = getResourceURI("acceptOffer");

        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        addBodyMember(parameters, "collectionID", collectionID);
        addBodyMember(body, "q", parameters);

        post(uri, body);
    }

    /**
     * WRAPS POST /2/declineOffer
     */
    public void declineOffer(String userId, String accessToken, String collectionID) {

        // Same body as acceptOffer, sent to the declineOffer endpoint under version 2.
        String uri = getResourceURI("declineOffer");

        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        addBodyMember(parameters, "collectionID", collectionID);
        addBodyMember(body, "q", parameters);

        post(uri, body);
    }

    /**
     * WRAPS POST /3/cancelOffer
     */
    public void cancelOffer(String userId, String accessToken, String collectionID) {

        // Same body as acceptOffer, but cancelOffer is addressed under version 3.
        String uri = getResourceURI("cancelOffer", 3);

        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        addBodyMember(parameters, "collectionID", collectionID);
        addBodyMember(body, "q", parameters);

        post(uri, body);
    }

    /**
     * WRAPS POST /2/updateOffer
     */
    public void updateOffer(String userId, String accessToken, String collectionID, Price price) {

        // The new price is serialised with Price.toJson and placed beside the collectionID in q.
        String uri = getResourceURI("updateOffer");

        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        addBodyMember(parameters, "collectionID", collectionID);
        addBodyMember(parameters, "offer", price.toJson());
        addBodyMember(body, "q", parameters);

        post(uri, body);
    }

    /**
     * WRAPS POST /2/newOffer
     */
    public String newOffer(String userId, String accessToken, String itemID, Price offer) {

        // Returns the collectionID of the conversation the new offer opened, "" when the reply
        // lacks it.
        String uri = getResourceURI("newOffer");

        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        addBodyMember(parameters, "itemID", itemID);
        addBodyMember(parameters, "offer", offer.toJson());
        addBodyMember(body, "q", parameters);

        JSONObject jsonReturn = post(uri, body);
        String collectionID = jsonReturn.optString("collectionID");

        return collectionID;
    }

	/**
	 * POST /1/instantOffer
	 */
	public String instantOffer(String userId, String accessToken, String itemID) {

		// Unlike newOffer, the item id is a top-level member rather than inside q.
		String uri = getResourceURI("instantOffer", 1);

        JSONObject body = new JSONObject();
        addAuthorizationInfo(body, userId, accessToken);
        addBodyMember(body, "itemID", itemID);

        JSONObject jsonReturn = post(uri, body);

        // Returns the biddingSummary member rendered as text.
        return jsonReturn.optString("biddingSummary");
	}

    /**
     * WRAPS POST /2/createSearchAlert
     */
    public String createSearchAlert(String userId, String accessToken, ItemsFilter filter) {

        // Overload that sends the whole filter under "f" and returns the searchAlert member, where
        // the string-based overload sends criteria under "s" and returns searchID.
        String uri = getResourceURI("createSearchAlert");

        JSONObject body = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        addBodyMember(body, "f", filter.getCompleteJSON());

        JSONObject jsonReturn = post(uri, body);

        return jsonReturn.optString("searchAlert");
    }
    /**
     * WRAPS POST /2/newComment
     */
    public String newComment(String userId, String accessToken, String itemID, Message.Comment comment) {

        // The comment is converted to text and parsed back into an object for the "m" member.
        String uri = getResourceURI("newComment");
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        try {
            addBodyMember(parameters, "itemID", itemID);
            addBodyMember(body, "q", parameters);
            addBodyMember(body, "m", new JSONObject(comment.toString()));
        } catch (Exception e) {
        }
        // Authorization is added after the try, so it is present even when the comment fails to
        // parse.
        addAuthorizationInfo(body, userId, accessToken);

		// Request:
		JSONObject returnJSON = post(uri, body);

		// Deserialize:
		String returnString = returnJSON.optString("messageID");

		return returnString;
    }

    /**
     * POST /2/deleteSearchAlert
     */
    public void deleteSearchAlert(String userId, String accessToken, String searchAlertID) {
    	// The alert id is nested in q under searchAlertID.
    	String uri = getResourceURI("deleteSearchAlert");

		JSONObject body = new JSONObject();
		JSONObject parameters = new JSONObject();

		addAuthorizationInfo(body, userId, accessToken);

		addBodyMember(parameters, "searchAlertID", searchAlertID);
		addBodyMember(body, "q", parameters);

		post(uri, body);
    }

    /**
     * POST /2/followers
     */
    public String getFollowers(String userId, Range range, String authUserId, String authAccessToken) {
        // The user whose followers are listed goes in q, and the page window from range goes in
        // "r".
        String uri = getResourceURI("followers");

        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(parameters, "userID", userId);

        addBodyMember(body, "q", parameters);
        // range.getJSON is called unconditionally, so a range is required here.
        addBodyMember(body, "r", range.getJSON());

        JSONObject jsonReturn = post(uri, body);
        String followers = jsonReturn.optJSONArray("followers").toString();

        return followers;
    }

    /**
     * POST /2/following
     */
    public String getFollowing(String userId, Range range, String authUserId, String authAccessToken) {
        // Mirrors getFollowers against the following endpoint, returning the following array.
        String uri = getResourceURI("following");

        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(parameters, "userID", userId);

        addBodyMember(body, "q", parameters);
        addBodyMember(body, "r", range.getJSON());

        JSONObject jsonReturn = post(uri, body);
        String following = jsonReturn.optJSONArray("following").toString();

        return following;
    }

    /**
     * POST /2/setItemLikeState
     */
    public void setItemLikeState(String userId, String accessToken, String itemId, boolean like, boolean state) {
        //WRAPS POST /2/setItemLikeState
        String uri = getResourceURI("setItemLikeState");

        //Create body
        JSONObject requestBody = new JSONObject();
        // The like flag is sent as "share" and the state as "likeState", both inside q.
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(requestBody, userId, accessToken);

        addBodyMember(parameters, "itemID", itemId);
        addBodyMember(parameters, "share", like);
        addBodyMember(parameters, "likeState", state);
        addBodyMember(requestBody, "q", parameters);

        post(uri, requestBody);
    }

	/**
	 * POST /1/likedItems
	 */
	public String getLikedItems(String userId, String accessToken,
			String userList, Range range, List<String> countryList) {

		// Version 1 of likedItems; userList is sent unchanged as the userID member of q.
		String uri = getResourceURI("likedItems", 1);

		JSONObject body = new JSONObject();
		JSONObject parameters = new JSONObject();

		addAuthorizationInfo(body, userId, accessToken);

		addBodyMember(parameters, "userID", userList);

		// Countries are attached only for a non-empty list.
		if( countryList != null && countryList.size() > 0 )
			addBodyMemberAsJsonArray(parameters, "countries", countryList);

		addBodyMember(body, "r", range.getJSON());
		addBodyMember(body, "q", parameters);

		JSONObject jsonReturn = post(uri, body);
		// Unlike most list calls, the whole reply is returned so callers also see members beside
		// the items.
		String likedItems = jsonReturn.toString(); // the complete json response

		return likedItems;
	}

	/**
	 * POST /2/items
	 */
	public String getItems(String authUserId, String authAccessToken, List<String> itemIds) {
		// The ids are copied into a JSON array under q.itemIDs.
		String uri = getResourceURI("items");

		JSONObject body = new JSONObject();
		JSONObject parameters = new JSONObject();

		addBodyMember(parameters, "itemIDs", new JSONArray(itemIds));

		addBodyMember(body, "q", parameters);

        // Add authorization information
        addAuthorizationInfo(body, authUserId, authAccessToken);

        JSONObject jsonReturn = post(uri, body);
        String returnString = jsonReturn.optJSONArray("items").toString();

        return returnString;
	}

	/**
	 * POST /2/itemMetas
	 */
	public String getItemMetas(ItemsFilter filter, Range range, String authUserId, String authAccessToken) {
		// Builds "f" from the filter's type and modifiers, then returns the raw reply text through
		// the string-returning post overload.
		String uri = getResourceURI("itemMetas", 2);

		JSONObject fParameters = new JSONObject();
		JSONObject qParameters = new JSONObject();
		JSONObject modifiersJSON = new JSONObject();
		JSONObject body = new JSONObject();

		addAuthorizationInfo(body, authUserId, authAccessToken);

		// Modifiers: values that parse as JSON are added as objects
		if( filter.getModifiers()!=null && filter.getModifiers().size()>0) {
			// A modifier value whose text parses as a JSON object is nested as an object; anything
			// else keeps its original value. For example the text {"min":10} becomes a nested
			// object, while the number 5 fails to parse and is sent as 5.
			for (Map.Entry<String, Object> m : filter.getModifiers().entrySet()) {
				JSONObject json = getJSON(m.getValue().toString());
				if( json!=null ) {
					addBodyMember(modifiersJSON, m.getKey(), json);
				}
				else {
					addBodyMember(modifiersJSON, m.getKey(), m.getValue());
				}
			}
		}

		addBodyMember(fParameters, "type", filter.getType());
		// The modifiers object is sent even when the filter has none, as {}.
		addBodyMember(fParameters, "modifiers", modifiersJSON);


		addBodyMember(body, "f", fParameters);

		addBodyMember(body, "r", range.getJSON());

		// Returns the full reply, status member included, as text.
		return post(uri, body, true);
	}

	/**
	 * POST /1/items
	 */
	public String items(Search search, Range range, String authUserId, String authAccessToken) {
		// Version 1 of items, distinct from the version 2 call in getItems.
		String uri = getResourceURI("items", 1);

		JSONObject rJSON = new JSONObject();
		JSONObject body = new JSONObject();

		// The range window is rebuilt here from start and length rather than from range.getJSON.
		addBodyMember(rJSON, "start", range.getStart());
		addBodyMember(rJSON, "length", range.getLength());

		addAuthorizationInfo(body, authUserId, authAccessToken);

		// JSON
		addBodyMember(body, "search", getJSON(search.toString()));
		// If the search text did not parse, getJSON returned null and putOpt left "search" out, so
		// only the range and authorization are sent.
		addBodyMember(body, "r", rJSON);

		return post(uri, body, true);
	}

	/**
	 * POST /3/recommendedUsers
	 */
	public String getRecommendUsers(String authUserId, String authAccessToken) {
		// Asks for sample items with each user and a page of MAX_RECOMMENDED_USERS_LENGTH entries.
		String uri = getResourceURI("recommendedUsers", 3);

		JSONObject body = new JSONObject();

		addBodyMember(body, "withSampleItems", true);
		addBodyMember(body, "length", MAX_RECOMMENDED_USERS_LENGTH);

		addAuthorizationInfo(body, authUserId, authAccessToken);

		JSONObject returnJSON = post(uri, body);
		JSONArray recommendedUsersArray = returnJSON.optJSONArray("recommendedUsers");

		return recommendedUsersArray.toString();
	}

	/*
	 * POST /2/dismissAlert WRAPS POST /2/dismissAlert
	 */
	public void dismissAlert(String authUserId, String authAccessToken,
			String alertID) {

		// The alert id is sent under the key messageID.
		String uri = getResourceURI("dismissAlert");

		JSONObject body = new JSONObject();

		addBodyMember(body, "messageID", alertID);
		addAuthorizationInfo(body, authUserId, authAccessToken);

		post(uri, body);
	}

	/**
	 * POST /3/item WRAPS POST /3/item
	 * Item() deserialized
	 */
	public String getItemV3(String authUserId, String authAccessToken, String itemId) {

		// Starts as an empty object so the fallback return yields "{}" if the request throws a
		// JSONException before a reply is stored.
		JSONObject returnJSON = new JSONObject();
		try {
			String uri = getResourceURI("item", 3);

			// Create body
			JSONObject body = new JSONObject();
			// Anonymous calls are allowed: authorization is attached only when both values are
			// non-null.
			if (authUserId != null && authAccessToken != null) {
				addAuthorizationInfo(body, authUserId, authAccessToken);
			}

			addBodyMember(body, "itemID", itemId);
			addBodyMember(body, "samples", true);
			returnJSON = post(uri, body);

			// Copies comments, commentsCount, publicOffers and publicOffersCount from the reply's
			// offersAndComments object into the item, so callers deserialise a single item object;
			// a missing count becomes 0 through optInt.
			JSONObject item = returnJSON.optJSONObject("item");
			// put 'comments', 'commentsCount', 'publicOffers' and 'publicOffersCount' into item-object
			item.put("comments", returnJSON.optJSONObject("offersAndComments")
					.optJSONObject("comments"));

			item.put("commentsCount", returnJSON.optJSONObject("offersAndComments")
					.optInt("commentsCount"));

			item.put("publicOffers", returnJSON.optJSONObject("offersAndComments")
					.optJSONArray("publicOffers"));

			item.put("publicOffersCount", returnJSON.optJSONObject("offersAndComments")
					.optInt("publicOffersCount"));

			// On success only the enriched item is returned, not the envelope.
			return item.toString();
		} catch (JSONException e) {

			e.printStackTrace();
			Crashlytics.logException(e);
		}

		// Reached only after a JSONException while merging; the exception is sent to Crashlytics
		// and the whole reply text is returned instead.
		return returnJSON.toString();
	}

	/**
	 * POST /2/logOut WRAPS POST /2/logOut
	 */
	public void logout(String authUserId, String authAccessToken) {
		// No request is made unless both the user id and token are non-empty, so logging out a
		// session without credentials is a no-op.
		if(!TextUtils.isEmpty(authUserId) && !TextUtils.isEmpty(authAccessToken)) {
			String uri = getResourceURI("logOut");
			// Create body
		    JSONObject requestBody = new JSONObject();
		    // Add authorization information
		    addAuthorizationInfo(requestBody, authUserId, authAccessToken);
			post(uri, requestBody);
		}
	}

	/*
	 * 2/messages
	 */
	public String getMessages(String authUserId, String authAccessToken, String collectionID) {
		// The conversation is selected by collectionID in q and only its messages array is
		// returned.
		String uri = getResourceURI("messages");

		// Create body
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(parameters, "collectionID", collectionID);
        addBodyMember(body, "q", parameters);

        JSONObject jsonReturn = post(uri, body);
        String returnString = jsonReturn.optJSONArray("messages").toString();

        return returnString;
	}

	/**
	 * POST /2/collection WRAPS POST /2/collection
	 */
	public String getCollection(String authUserId, String authAccessToken, String collectionID) {
        String uri = getResourceURI("collection");

        // Create body
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);
        addBodyMember(parameters, "collectionID", collectionID);
        addBodyMember(body, "q", parameters);

        JSONObject jsonReturn = post(uri, body);
        // Returns the collection object alone; the reply must carry it.
        String returnString = jsonReturn.optJSONObject("collection").toString();

        return returnString;
	}

	/**
	 * POST /2/unreadNotificationsCount WRAPS POST /2/unreadNotificationsCount
	 */
	public int getUnreadNotificationsCount(String authUserId, String authAccessToken) {
		String uri = getResourceURI("unreadNotificationsCount");
		JSONObject body = new JSONObject();
		addAuthorizationInfo(body, authUserId, authAccessToken);

		JSONObject jsonReturn = post(uri, body);
		// A reply without the member yields 0.
		return jsonReturn.optInt("unreadNotificationsCount", 0);
	}

    /**
     * POST /2/requestEMPasswordResetLink WRAPS POST /2/requestEMPasswordResetLink
     */
    public boolean requestEMPasswordResetLink(String email) {
        // Needs no authorization, only the email.
        String uri = getResourceURI("requestEMPasswordResetLink", 2);
        // Create body
        JSONObject body = new JSONObject();
        addBodyMember(body, "email", email);

        JSONObject jsonReturn = post(uri, body);
        // Returns the facebookPassport flag from the reply, defaulting to false when the member is
        // missing.
        return jsonReturn.optBoolean("facebookPassport", false); // returns, if the email is actually a facebook user
    }

    /**
     * WRAPS POST /2/biddingFlow
     */
    public String getBiddingFlow(String authUserId, String authAccessToken, String collectionID) {
        String uri = getResourceURI("biddingFlow");
        // Create body
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();
        addAuthorizationInfo(body, authUserId, authAccessToken);
        addBodyMember(parameters, "collectionID", collectionID);
        addBodyMember(body, "q", parameters);
        JSONObject jsonReturn = post(uri, body);
        // remove status code
        jsonReturn.remove(KEY_STATUS);
        // The "s" status member is removed above so the returned text holds only the flow data.
        return jsonReturn.toString();
    }

	/**
	 * POST /1/sellingSummary WRAPS POST /1/sellingSummary
	 */
	public String getSellingSummary(String authUserId, String authAccessToken,
			SellingSummaryFilter filter, Range range) {
		// The filter supplies q through its own getJSON, and the range supplies "r".
		String uri = getResourceURI("sellingSummary", 1);

        // Create body
        JSONObject body = new JSONObject();

        addBodyMember(body, "q", filter.getJSON());

        addBodyMember(body, "r", range.getJSON());

        addAuthorizationInfo(body, authUserId, authAccessToken);

        JSONObject jsonReturn = post(uri, body);
        String returnString = jsonReturn.optJSONArray("itemSummaries").toString();

        return returnString;
	}

	/**
	 * POST /2/newChatMessage
	 */
    public String newChatMessage(String authUserId, String authAccessToken, String collectionID, String text) {
       	String uri = getResourceURI("newChatMessage");

    	// Create body
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(parameters, "collectionID", collectionID);
        addBodyMember(parameters, "text", text);

        addBodyMember(body, "q", parameters);

        JSONObject jsonReturn = post(uri, body);
        // Returns the id of the created message, "" if absent.
        return jsonReturn.optString("messageID");

    }

    /**
     * POST /2/refreshProfileFromSocialNetwork
     * WRAPS POST /2/refreshProfileFromSocialNetwork
     */
    public void refreshProfileFromSocialNetwork(String authUserId, String authAccessToken, String network) {
        String uri = getResourceURI("refreshProfileFromSocialNetwork");

        // Create body
        JSONObject body = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        // The network name is a top-level member next to the authorization object.
        addBodyMember(body, "network", network);

        // post request
        post(uri, body);
    }

    /**
     * POST /2/reportItem
     */
    public void reportItem(String authUserId, String authAccessToken, String itemId) {
        String uri = getResourceURI("reportItem");

        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(parameters, "itemID", itemId);
        // The item id is nested under "f", not q as in most item calls.
        addBodyMember(body, "f", parameters);

        post(uri, body);
    }

    /**
     * POST /3/connectedSocialNetworks
     */
    public String getConnectedSocialNetworks(String authUserId, String authAccessToken) {
        String uri = getResourceURI("connectedSocialNetworks", 3);

		// Create Body
		JSONObject body = new JSONObject();

		addAuthorizationInfo(body, authUserId, authAccessToken);

        JSONObject jresult = post(uri, body);
        // Returns only the networks array.
        String networks = jresult.optJSONArray("networks").toString();
        return networks;
	}
    
    /**
     * POST /1/myFriends
     */
    public String getMyFriends(String authUserId, String authAccessToken, List<String> networks, List<String> phoneNumbers, boolean obvafenUserOnly, Range range) {
		String uri = getResourceURI("myFriends", 1);
		// Create Body
		JSONObject body = new JSONObject();
		addAuthorizationInfo(body, authUserId, authAccessToken);
		
		// The flag is always sent; the range, networks and phone numbers are optional.
		addBodyMember(body, "obvafenUserOnly", obvafenUserOnly);
		
		// A null range simply omits paging.
		if (range != null)
			addBodyMember(body, "r", range.getJSON());

		if( networks != null && networks.size() > 0 ) {
        	addBodyMemberIfNotNull(body, "networks", new JSONArray(networks));
        }
		// Phone numbers are attached only for a non-empty list.
		if( phoneNumbers != null && !phoneNumbers.isEmpty()) {
			addBodyMemberIfNotNull(body, "phones", new JSONArray(phoneNumbers));
		}
		
		JSONObject jsonReturn = post(uri, body);
        // The result is the socialNetworkFriends object, not an array.
        return jsonReturn.optJSONObject("socialNetworkFriends").toString();
	}

	/*
	 * POST /2/searchAlerts WRAPS POST /2/searchAlerts
	 */
	public String getSearchAlerts(String authUserId, String authAccessToken) {
		String uri = getResourceURI("searchAlerts");

		// Create body
		JSONObject body = new JSONObject();

		addAuthorizationInfo(body, authUserId, authAccessToken);
		
		JSONObject jsonReturn = post(uri, body);
    	String searchAlerts = jsonReturn.optJSONArray("searchAlerts").toString();

		return searchAlerts;
	}

    /*
     * POST /4/alerts WRAPS POST /4/alerts
     */
    public String alerts(String authUserId, String authAccessToken, Range range, AlertFilter alertFilter) {
        // Version 4 of alerts; the alert filter's categories list becomes a JSON array.
        String uri = getResourceURI("alerts", 4);

		// Create body
		JSONObject body = new JSONObject();
		JSONObject rJSON = new JSONObject();

		addBodyMemberAsJsonArray(body, "categories", alertFilter.getCategories());

		// The range is rebuilt from start and length, as in items.
		addBodyMember(rJSON, "start", range.getStart());
		addBodyMember(rJSON, "length", range.getLength());
		addBodyMember(body, "r", rJSON);

		addAuthorizationInfo(body, authUserId, authAccessToken);

        JSONObject jsonReturn = post(uri, body);
        String returnString = jsonReturn.optJSONArray("alertCategories").toString();

        return returnString;
    }

    /**
     * POST /2/setCollectionReadState
     * WRAPS POST /2/setCollectionReadState
     */
    public void setConversationReadState(String authUserId, String authAccessToken, String collectionID, boolean readState) {
        // The public name speaks of conversations, but the request goes to the
        // setCollectionReadState endpoint with the collection id and read flag in q.
        String uri = getResourceURI("setCollectionReadState");

        // Create body
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(parameters, "collectionID", collectionID);
        addBodyMember(parameters, "readState", readState);
        addBodyMember(body, "q", parameters);

        post(uri, body);
    }

    /**
     * POST /2/setItemWishListState
     * WRAPS POST /2/setItemWishListState
     */
    public void setItemWishListState(String authUserId, String authAccessToken, String itemID, boolean wishListState) {
        String uri = getResourceURI("setItemWishListState");

        // Create body
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(parameters, "itemID", itemID);
        // The desired state is sent explicitly, so the same call both adds and removes an item
        // from the wish list.
        addBodyMember(parameters, "wishListState", wishListState);
        addBodyMember(body, "q", parameters);

        post(uri, body);
    }

    /**
     * POST /2/wishList
     * WRAPS POST /2/wishList
     */
    public String wishList(String authUserId, String authAccessToken, Range range) {
        String uri = getResourceURI("wishList");

        // Create body
        JSONObject body = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(body, "r", range.getJSON());
        JSONObject jsonReturn = post(uri, body);

        // The wish list comes back as the itemMetas array.
        return jsonReturn.optJSONArray("itemMetas").toString();
    }

    /**
     * POST /2/setItemPubliclyVisibleState
     * WRAPS POST /2/setItemPubliclyVisibleState
     */
    public void setItemPubliclyVisibleState(String authUserId, String authAccessToken, String itemID, boolean publiclyVisibleState) {
        String uri = getResourceURI("setItemPubliclyVisibleState");

        // Create body
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(parameters, "itemID", itemID);
        // Visibility is set by flag inside q; passing false hides the item.
        addBodyMember(parameters, "publiclyVisibleState", publiclyVisibleState);
        addBodyMember(body, "q", parameters);

        post(uri, body);
    }

    /**
     * POST /2/setItemSoldState
     * WRAPS POST /2/setItemSoldState
     */
    public void setItemSoldState(String authUserId, String authAccessToken, String itemID, boolean soldState) {
        String uri = getResourceURI("setItemSoldState");

        // Create body
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(parameters, "itemID", itemID);
        // Marks the item sold or unsold depending on the flag.
        addBodyMember(parameters, "soldState", soldState);
        addBodyMember(body, "q", parameters);

        post(uri, body);
    }

    /**
     * POST /2/setNewsletterState
     * WRAPS POST /2/setNewsletterState
     */
    public void setNewsletterState(String authUserId, String authAccessToken, boolean newsletterState) {
        String uri = getResourceURI("setNewsletterState");

        // Create body
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        // The newsletter flag goes inside q.
        addBodyMember(parameters, "newsletterState", newsletterState);
        addBodyMember(body, "q", parameters);

        post(uri, body);
    }

    /**
     * POST /2/registerDeviceForPushNotifications
     * WRAPS POST /2/registerDeviceForPushNotifications
     */
    public void registerDeviceForPushNotificationsRequest(String authUserId, String authAccessToken,
    		String gcmRegId, boolean registerDevice) {
        // Registers or unregisters push delivery depending on the registerDevice flag in q.
        String uri = getResourceURI("registerDeviceForPushNotifications");

        // Create body
        JSONObject body = new JSONObject();
        JSONObject parameters = new JSONObject();
        JSONObject passport = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        addBodyMember(parameters, "registerDevice", registerDevice);
        addBodyMember(body, "q", parameters);

        // Add a GCM Passport
        addBodyMember(passport, "type", "GCM");
        // The registration id travels as a passport of type GCM under "p", which reportApiError
        // masks on failure.
        addBodyMember(passport, "deviceIdentifier", gcmRegId);
        addBodyMember(body, "p", passport);

        // post request
        post(uri, body);
    }

    /**
     * POST /1/facebookAccounts WRAPS POST /1/facebookAccounts
     */
    public String getFacebookAccounts(String authUserId, String authAccessToken) {
        String uri = getResourceURI("facebookAccounts", 1);

        // Create body
        JSONObject body = new JSONObject();

		addAuthorizationInfo(body, authUserId, authAccessToken);

		JSONObject jsonReturn = post(uri, body);
        // Returns the accounts array only.
        String returnString = jsonReturn.optJSONArray("accounts").toString();

        return returnString;
    }

    /**
     * POST /2/setUserFollowingState
     * WRAPS POST /2/setUserFollowingState
     */
    public void setUserFollowingState(String authUserId, String authAccessToken, String userID, boolean followState) {
        String uri = getResourceURI("setUserFollowingState");

        // Following oneself is skipped without a request; userID must be non-null since equals is
        // called on it.
        if (!userID.equals(authUserId)) {

	        JSONObject body = new JSONObject();
	        JSONObject parameters = new JSONObject();
	
	        addAuthorizationInfo(body, authUserId, authAccessToken);
	
	        addBodyMember(parameters, "userID", userID);
	        addBodyMember(parameters, "followingState", followState);
	        addBodyMember(body, "q", parameters);
	
	        post(uri, body);
        }
    }

	/**
	 * POST /3/settings WRAPS POST /3/settings
	 */
	public String getSettings(String authUserId, String authAccessToken) {
		String uri = getResourceURI("settings", 3);
		// Create body
        JSONObject body = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        JSONObject jsonReturn = post(uri, body);
        // Returns the settings object alone.
        String settings = jsonReturn.optJSONObject("settings").toString();
        return settings;
	}

	/**
	 * POST /2/user WRAPS POST /2/user
	 */
	public String getUser(String authUserId, String authAccessToken, String userID, String username) {
		String uri = getResourceURI("user", 2);

		JSONObject body = new JSONObject();
		JSONObject parameters = new JSONObject();

		// Works without credentials, attaching authorization only when both are non-null.
		if (authAccessToken != null && authUserId != null) {
			addAuthorizationInfo(body, authUserId, authAccessToken);
		}

		// The id wins over the username: the username is sent only when the id is empty.
		if (!TextUtils.isEmpty(userID)) {
			addBodyMember(parameters, "userID", userID);
		}
		else if (!TextUtils.isEmpty(username)) {
			addBodyMember(parameters, "username", username);
		}

		// q is always sent, empty when neither id nor username was given.
		addBodyMember(body, "q", parameters);

		JSONObject jsonReturn = post(uri, body);
		String user = jsonReturn.optJSONObject("user").toString();

		return user;
	}

	/*
	 * POST /2/findUsers
	 */
	public String findUsers(String authUserId, String authAccessToken, String string, String country, Range range) {
		String uri = getResourceURI("findUsers");

		JSONObject body = new JSONObject();
		JSONObject parameters = new JSONObject();

		addBodyMember(parameters, "string", string);
		addBodyMember(body, "r", range.getJSON());
		addBodyMember(body, "q", parameters);
		if(!TextUtils.isEmpty(country)) {
			// Added after parameters was stored in the body, which still works because the body
			// holds a reference to the same parameters object.
			addBodyMemberAsJsonArray(parameters, "countries", Arrays.asList(country));
		}

		addAuthorizationInfo(body, authUserId, authAccessToken);

		JSONObject jsonReturn = post(uri, body);
		return jsonReturn.optJSONArray("users").toString();
	}


	public String facebookGroups(String authUserId, String authAccessToken) {
		// Version 1 endpoint returning only the groups array.
		String uri = getResourceURI("facebookGroups", 1);

		// Create body
        JSONObject body = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

		JSONObject jsonReturn = post(uri, body);

        return jsonReturn.optJSONArray("groups").toString();
	}

	/**
	 * POST /5/newItem
	 */
	public String relistItem(String authUserId, String authAccessToken, Item item, String parentRefId) {

		// Creates a new listing from an existing item through version 5 of newItem, tagging it
		// with the parent reference.
		String uri = getResourceURI("newItem", 5);
        JSONObject body = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        try {

        	// Price, retail price and location are each added only when present.
        	if (item.hasPrice()) {
        		addBodyMemberIfNotNull(body, "price", item.getPrice().toJson());
        	}

        	if (item.getRetailPrice() != null )
        		addBodyMemberIfNotNull(body, "retailPrice", item.getRetailPrice().toJson());

			if( item.hasLocation() )
					addBodyMemberIfNotNull(body, "location", item.getLocation().getJSON());

			
			addBodyMemberIfNotNull(body, "name", item.getName());
			addBodyMemberIfNotNull(body, "description", item.getDescription());
			addBodyMemberIfNotNull(body, "category", item.getCategory());
			addBodyMemberIfNotNull(body, "subcategory", item.getSubcategory());
			addBodyMemberIfNotNull(body, "style", item.getStyle());
			addBodyMemberIfNotNull(body, "condition", item.getCondition());
			addBodyMemberIfNotNull(body, "shippingCost", item.getShippingCost());
			addBodyMemberIfNotNull(body, "withShipping", item.isWithShipping());
			addBodyMemberIfNotNull(body, "brand", item.getBrand());
			addBodyMemberIfNotNullAsJsonArray(body, "sizeIDs", item.getSizeIds());
			addBodyMemberIfNotNullAsJsonArray(body, "colors", item.getColors());
			addBodyMemberIfNotNullAsJsonArray(body, "images", item.getImages());
			// Hashtags are always sent, as [] when the item has none.
			addBodyMemberAsJsonArray(body, "hashtags", item.hasHashtags() ? item.getHashtags() : new ArrayList<String>());
			// Marks the listing as created from this client.
			addBodyMemberIfNotNull(body, "createdFrom", "android");
			// The parent reference is left out when null, which makes the request a plain new
			// listing.
			addBodyMemberIfNotNull(body, "parentID", parentRefId);
			

			addBodyMemberIfNotNullAsJsonArray(body, "images", item.getImages());

		} catch (Exception exception) {
			// A failure while reading the item is only printed; the partly built body is still
			// posted.
			exception.printStackTrace();
		}

        JSONObject jsonReturn = post(uri, body);

        // Returns the new item's id, "" when the reply lacks it.
        return jsonReturn.optString("itemID");
	}

	/**
	 * POST /5/newItem
	 */
	public String quickItem(String authUserId, String authAccessToken, Item item) {

		// Minimal listing: price, location, name and images only, against the same newItem
		// endpoint as relistItem.
		String uri = getResourceURI("newItem", 5);
        JSONObject body = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

        try {

        	if (item.hasPrice()) {
        		addBodyMemberIfNotNull(body, "price", item.getPrice().toJson());
        	}

			if( item.hasLocation() )
					addBodyMemberIfNotNull(body, "location", item.getLocation().getJSON());

			addBodyMemberIfNotNull(body, "name", item.getName());
			addBodyMemberIfNotNullAsJsonArray(body, "images", item.getImages());

		} catch (NullPointerException exception) {
			// Only a NullPointerException is caught here; the request is still sent with whatever
			// was added.
			exception.printStackTrace();
		}

        JSONObject jsonReturn = post(uri, body);

        return jsonReturn.optString("itemID");
	}

	/**
	 * POST /3/updateItem
	 */
	public void updateItem(String authUserId, String authAccessToken, Item item) {

		// Sends the item's fields nested under "i" to version 3 of updateItem.
		String uri = getResourceURI("updateItem", 3);
        JSONObject body = new JSONObject();
        JSONObject itemJson = new JSONObject();

        try {
			// Members added with addBodyMemberIfNotNull are omitted when null, so null fields are
			// left out rather than cleared.
			addBodyMemberIfNotNull(itemJson, "itemID", item.getItemID());
			if (item.hasPrice()) {
				addBodyMemberIfNotNull(itemJson, "price", item.getPrice().toJson());
			}
			addBodyMemberIfNotNull(itemJson, "name", item.getName());
			addBodyMemberIfNotNull(itemJson, "description", item.getDescription());

			addBodyMemberIfNotNull(itemJson, "category", item.getCategory());
			addBodyMemberIfNotNull(itemJson, "condition", item.getCondition());
			addBodyMemberIfNotNull(itemJson, "shippingCost", item.getShippingCost());
			addBodyMemberIfNotNull(itemJson, "withShipping", item.isWithShipping());
			addBodyMemberIfNotNull(itemJson, "biddingChannelID", item.getBiddingChannelID());
			addBodyMemberIfNotNull(itemJson, "subcategory", item.getSubcategory());

			// Style is sent only when non-empty.
			if (item.getStyle() != null && item.getStyle().length() > 0) {
				addBodyMember(itemJson, "style", item.getStyle());
			}

			// Brand and retail price are always present: a missing value is sent as an empty
			// string, giving the server an explicit empty value.
			addBodyMember(itemJson, "brand", item.getBrand() == null ? "" : item.getBrand());
			addBodyMember(itemJson, "retailPrice", item.getRetailPrice() == null ? "" : item.getRetailPrice().toJson());
			// Location is sent only for meetup items that have a location; otherwise the value is
			// null and putOpt omits the member.
			addBodyMember(itemJson, "location", item.hasLocation() && item.isMeetup() ? item.getLocation().getJSON() : null);

			addBodyMemberIfNotNullAsJsonArray(itemJson, "images", item.getImages());
			// Hashtags, size ids and colours are always sent, as [] when absent, so an update can
			// empty these lists.
			addBodyMemberAsJsonArray(itemJson, "hashtags", item.hasHashtags() ? item.getHashtags() : new ArrayList<String>());

			addBodyMemberAsJsonArray(itemJson, "sizeIDs", item.getSizeIds() != null ? item.getSizeIds() : new ArrayList<String>());
			addBodyMemberAsJsonArray(itemJson, "colors", item.getColors() != null ? item.getColors() : new ArrayList<String>());

			// The item object is attached only if all steps above succeed; an exception leaves the
			// body without "i".
			addBodyMember(body, "i", itemJson);

		} catch (Exception e) {
			e.printStackTrace();
		}
        // Add authorization information
        addAuthorizationInfo(body, authUserId, authAccessToken);

        // Authorization is attached outside the try, so it is present even if building the item
        // failed.
        post(uri, body);
	}

	/**
	 * POST /2/shareItem
	 */
	public void shareItem(String authUserId, String authAccessToken, String itemID, List<ShareDestination> destinations) {

		String uri = getResourceURI("shareItem", 2);
        JSONObject body = new JSONObject();

        addAuthorizationInfo(body, authUserId, authAccessToken);

		try {

			addBodyMember(body, "itemID", itemID);
			// The destinations are serialised by ShareDestination.toJsonArray; a failure is
			// printed and the request goes out without them.
			addBodyMember(body, "destinations", ShareDestination.toJsonArray(destinations));

		} catch (Exception exception) {
			exception.printStackTrace();
		}

		post(uri, body);

	}

	/*
	 * POST /3/updateProfile 
	 */
	public String updateProfile(String authUserId, String authAccessToken, UpdateProfile upProfile, boolean isFirstTimeUse) {
		// Version 3 of updateProfile; string fields use addBodyMemberIfNotEmpty, so an empty value
		// leaves that field out of the update.
		String uri = getResourceURI("updateProfile", 3);
		JSONObject body = new JSONObject();

		// Add authorization information
		addAuthorizationInfo(body, authUserId, authAccessToken);

		addBodyMemberIfNotEmpty(body, "username", upProfile.username);
		addBodyMemberIfNotEmpty(body, "bio", upProfile.bio);
		addBodyMemberIfNotEmpty(body, "email", upProfile.email);
		addBodyMemberIfNotEmpty(body, "profilePic", upProfile.profilePic);
		addBodyMemberIfNotEmpty(body, "coverPic", upProfile.coverPic);

		addBodyMemberIfNotEmpty(body, "country", upProfile.country);
		addBodyMemberIfNotEmpty(body, "city", upProfile.city);
		addBodyMemberIfNotEmpty(body, "mobilePhone", upProfile.mobilePhone);

		// A null location gives a null value that putOpt drops.
		addBodyMember(body, "location", upProfile.location != null ? upProfile.location.getJSON() : null);

		// Friend phones are attached only for a non-empty list.
		if (upProfile.friendPhones != null && !upProfile.friendPhones.isEmpty()) {
			addBodyMember(body, "friendPhones", new JSONArray(upProfile.friendPhones));
		}
		
		// The onboarding flag is sent only on first use, never as false.
		if (isFirstTimeUse) {
			addBodyMember(body, "onboarding", isFirstTimeUse);
		}

		// Returns the whole reply text through the string-returning post overload.
		return post(uri, body, true);
	}

	/**
	 * POST /1/myOffers
	 */
	public String getMyOffers(String perspective, String itemId, Message.OfferState offerState, Range range, String authUserId, String authAccessToken) {
		// Version 1 of myOffers; q carries an optional item filter, the offer state and the
		// perspective.
		String uri = getResourceURI("myOffers", 1);

		// Create body
        JSONObject body = new JSONObject();
        JSONObject items = new JSONObject();

        if(!TextUtils.isEmpty(itemId)) {
	        JSONArray itemsArray = new JSONArray();
	        // The item id must be a decimal integer string, since Integer.valueOf throws
	        // NumberFormatException otherwise, and it is sent as a number.
	        itemsArray.put(Integer.valueOf(itemId));
	        addBodyMember(items, "items", itemsArray);
        }
        addBodyMember(items, "offerState", offerState);
        addBodyMember(items, "perspective", perspective);

        addBodyMember(body, "q", items);
        addBodyMember(body, "r", range.getJSON());

        addAuthorizationInfo(body, authUserId, authAccessToken);

        JSONObject jsonReturn = post(uri, body);
        // Returns the bids array only.
        String returnString = jsonReturn.optJSONArray("bids").toString();

		return returnString;
	}

	/**
	 * POST /1/autocompleteUsername
	 */
	public String getAutocompleteUsername(String partialUsername) {
		// No authorization; returns the potentialMatches array for the partial username.
		String uri = getResourceURI("autocompleteUsername", 1);

		// Create body
        JSONObject body = new JSONObject();

        addBodyMember(body, "partialUsername", partialUsername);

        JSONObject jsonReturn = post(uri, body);
        String returnString = jsonReturn.optJSONArray("potentialMatches").toString();

        return returnString;
	}

	/**
	 * POST /1/autocompleteHashtag
	 */
	public String getAutocompleteHashtag(String partialHashtag) {
		String uri = getResourceURI("autocompleteHashtag", 1);

		// Create body
        JSONObject body = new JSONObject();

        // Same pattern as getAutocompleteUsername, with the partial hashtag as the only member.
        addBodyMember(body, "partialHashtag", partialHashtag);

        JSONObject jsonReturn = post(uri, body);
        String returnString = jsonReturn.optJSONArray("potentialMatches").toString();

        return returnString;
	}

	/*
	 * POST /2/myListings
	 */
	public String getMyListings(String userId, String accessToken) {
		String uri = getResourceURI("myListings");

		// Create body
		JSONObject body = new JSONObject();

		addAuthorizationInfo(body, userId, accessToken);

		JSONObject jsonReturn = post(uri, body);

		// Returns the listings object alone.
		String listings = jsonReturn.optJSONObject("listings").toString();

		return listings;
	}

	/*
	 * POST /1/myProfile
	 */
	public String getMyProfile(String userId, String accessToken) {
		String uri = getResourceURI("myProfile", 1);

		// Create body
        JSONObject body = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        JSONObject jsonReturn = post(uri, body);

        // Returns the full profile reply envelope.
        return jsonReturn.toString();
	}

	/*
	 * 1/createUtmAnalytic
	 */
	public String createUtmAnalytic(UtmAnalytics utm) {
		String uri = getResourceURI("createUtmAnalytic", 1);

		// The analytics object supplies the entire body, with no authorization added.
		JSONObject body = utm.getAsJSON();

		// A null body returns the literal "failed" without any request.
		if (body == null) return "failed";

		JSONObject jsonReturn = post(uri, body);
		return jsonReturn.optString("creationStatus").toString();
	}

	/**
	 * WRAPS POST /2/uploadResource
	 */
	public String uploadResource(String userID, String accessToken, String imageUrl) {
		// Uses the resources host from BuildConstants instead of the API server, under version 2.
		String uri = getResourceURI("uploadResource", 2, BuildConstants.getResourcesUrl());

		// Create body
        JSONObject body = new JSONObject();

        // The resource is given by URL, so the server fetches it; the File overload below uploads
        // bytes instead.
        addBodyMember(body, "url", imageUrl);

        // Add authorization information
        addAuthorizationInfo(body, userID, accessToken);

		JSONObject jsonReturn = post(uri, body);
		String returnString = jsonReturn.optString("resourceIdentifier").toString();

		return returnString;
	}

	/**
	 * WRAPS POST /2/uploadResource
	 */
	public String uploadResource(String userID, String accessToken, File uploadImage) {
		// Same address as the URL overload, but the content is sent as a multipart upload.
		String uri = getResourceURI("uploadResource", 2, BuildConstants.getResourcesUrl());

		// Create body
        JSONObject body = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, userID, accessToken);

        // The file goes in the part named "data" and the authorization body in the part "meta";
        // the resource identifier is returned, "" if missing.
        String returnString = postMultipart(uri, body, uploadImage).optString("resourceIdentifier");

		return returnString;
	}

	/**
	 * GET /version
	 *
	 * @return the "android" object of the response, with the "sm" flag of the "api" object if present
	 */
	public String getAppVersion() {
		// Version -1 leaves out the version segment, giving host + "/version".
		String uri = getResourceURI("version", -1);

		// A GET with a null body, so doRequest keeps the empty form set as the request entity.
		JSONObject jsonReturn = get(uri, null);
		JSONObject android = jsonReturn.optJSONObject("android");
	    try {
	    	// The "sm" flag from the api object is copied into the android object so callers see
	    	// it in the single returned object; any exception here only skips the copy.
	    	if( jsonReturn.has("api") ) {
	        	JSONObject api = jsonReturn.optJSONObject("api");
	        	if( api.has("sm") ) {
	        		android.put("sm", api.optBoolean("sm", false));
	        	}
	        }
		} catch (Exception e) {
			//move on
		}

		// Returns only the android object, which the reply must contain.
		return android.toString();
	}

	public String getAddress(final String userID, final String accessToken, final String addressID) {
		// Fetches one address by id and returns the address object.
		String uri = getResourceURI("address", 1);

		// Create body
        JSONObject body = new JSONObject();

        // Add authorization information
        addAuthorizationInfo(body, userID, accessToken);

		addBodyMember(body, "addressID", addressID);

		JSONObject jsonReturn = post(uri, body);

		return jsonReturn.optJSONObject("address").toString();
	}

	public String getAddresses(final String userID, final String accessToken, final Range range, final AddressFilter filter) {
		// The range is required; the filter object is added only when non-null.
		String uri = getResourceURI("addresses", 1);

		// Create body
        JSONObject body = new JSONObject();

        // add range
        addBodyMember(body, "r", range.getJSON());

        // add filter
        if (filter != null) {
        	addBodyMemberIfNotNull(body, "addressFilter", filter);
        }

        // Add authorization information
        addAuthorizationInfo(body, userID, accessToken);

		JSONObject jsonReturn = post(uri, body);

		return jsonReturn.optJSONArray("addresses").toString();
	}

	public String createAddress(final String userID, final String accessToken, final Address address) {
		// The address is serialised by its own toJsonObject; the new address id is returned.
		String uri = getResourceURI("createAddress", 1);

		// Create body
        JSONObject body = new JSONObject();

        // add address
        addBodyMember(body, "address", address.toJsonObject());

        // Add authorization information
        addAuthorizationInfo(body, userID, accessToken);

		JSONObject jsonReturn = post(uri, body);

		return jsonReturn.optString("addressID");
	}

	public String updateAddress(final String userID, final String accessToken, final Address address) {
		// Same body as createAddress, sent to updateAddress, returning the stored address id.
		String uri = getResourceURI("updateAddress", 1);

		// Create body
        JSONObject body = new JSONObject();

        // add address
        addBodyMember(body, "address", address.toJsonObject());

        // Add authorization information
        addAuthorizationInfo(body, userID, accessToken);

		JSONObject jsonReturn = post(uri, body);

		return jsonReturn.optString("addressID");
	}

	public String getOrder(String authUserId, String authAccessToken, String orderID, String orderNumber) {
		// Either an order id or an order number can select the order; each is sent only when
		// non-null.
		String uri = getResourceURI("order", 1);

		// Create body
        JSONObject body = new JSONObject();

        // add orderID
        addBodyMemberIfNotNull(body, "orderID", orderID);
        addBodyMemberIfNotNull(body, "orderNumber", orderNumber);

        // Add authorization information
        addAuthorizationInfo(body, authUserId, authAccessToken);

		JSONObject jsonReturn = post(uri, body);

		return jsonReturn.optJSONObject("order").toString();
	}

	public String getOrders(String userID, String accessToken, Range range, OrderFilter orderFilter) {

		String uri = getResourceURI("orders", 1);

		// Create body
        JSONObject body = new JSONObject();

        addBodyMember(body, "r", range.getJSON());

        // The filter is added as its text form, so it is sent as a JSON string value rather than a
        // nested object.
        addBodyMember(body, "orderFilter", orderFilter.toString());

        addAuthorizationInfo(body, userID, accessToken);

        JSONObject jsonReturn = post(uri, body);
        String returnString = jsonReturn.optJSONArray("orders").toString();

        return returnString;
	}

	public String createOrder(final String userID, final String accessToken, final OrderInsertion order) {

		// The order's text form is parsed into an object before being nested under "order"; if it
		// does not parse, the error is logged and the member is left out.
		String uri = getResourceURI("createOrder", 1);

		// Create body
		JSONObject body = new JSONObject();

		// add order info
		addBodyMemberAsJsonObject(body, "order", order.toString());

		// Add authorization information
		addAuthorizationInfo(body, userID, accessToken);

		JSONObject jsonReturn = post(uri, body);

		// return json object
		return jsonReturn.optJSONObject("order").toString();
	}

	public void orderUpdate(String userId, String accessToken, String orderId, String shippingAddressID) {
		String uri = getResourceURI("updateOrder", 1);

        // Create body
        JSONObject body = new JSONObject();
        JSONObject orderJSON = new JSONObject();

        // Only the shipping address of the order is changed; the reply is ignored apart from
        // errors.
        addBodyMember(orderJSON, "orderID", orderId);
        addBodyMember(orderJSON, "shippingAddressID", shippingAddressID);

        addBodyMember(body, "order", orderJSON);

        // Add authorization information
        addAuthorizationInfo(body, userId, accessToken);

        post(uri, body);
	}

	// ---------------------------------------------------------------------------
	// Payment
	// ---------------------------------------------------------------------------

	public String getAccountBalance(String authUserId, String authAccessToken) {

		// Returns the accountBalance object alone.
		String uri = getResourceURI("accountBalance", 1);

		// Create body
	    JSONObject body = new JSONObject();

	    // Add authorization information
	    addAuthorizationInfo(body, authUserId, authAccessToken);

	    JSONObject jsonReturn = post(uri, body);

	    // return json object
	    return jsonReturn.optJSONObject("accountBalance").toString();
	}

	public String orderShipped(final String userID, final String accessToken, final String orderID, final String trackingCode, final String courierName) {

		String uri = getResourceURI("orderShipped", 1);

		// Create body
        JSONObject body = new JSONObject();

        // Tracking code and courier go as top-level members beside the order id.
        addBodyMember(body, "orderID", orderID);
        addBodyMember(body, "trackingCode", trackingCode);
        addBodyMember(body, "courierName", courierName);

        // Add authorization information
        addAuthorizationInfo(body, userID, accessToken);

        JSONObject jsonReturn = post(uri, body);

        // return json object
        return jsonReturn.optJSONObject("order").toString();
	}

	public String orderReceived(final String userID, final String accessToken, final String orderID) {
		// The state-change methods only pick the endpoint name; setOrderState does the work.
		return setOrderState(userID, accessToken, "orderReceived", orderID);
	}

	public String orderDisputed(final String userID, final String accessToken, final String orderID) {
		return setOrderState(userID, accessToken, "orderDisputed", orderID);
	}

	public String orderCompleted(final String userID, final String accessToken, final String orderID) {
		return setOrderState(userID, accessToken, "orderCompleted", orderID);
	}

    public String orderMeetupConfirmed(final String userID, final String accessToken, final String orderID) {
        return setOrderState(userID, accessToken, "orderMeetupConfirmed", orderID);
    }

	/**
	 * Cancel, decline and refund also pass payment details to setOrderState.
	 */
	public String orderCanceled(final String userID, final String accessToken, final String orderID, final Payment payment) {
		return setOrderState(userID, accessToken, "orderCanceled", orderID, payment);
	}

	public String orderDeclined(final String userID, final String accessToken, final String orderID, final Payment payment) {
		return setOrderState(userID, accessToken, "orderDeclined", orderID, payment);
	}

	public String orderRefunded(final String userID, final String accessToken, final String orderID, final Payment payment) {
		return setOrderState(userID, accessToken, "orderRefunded", orderID, payment);
	}

	/**
	 * Shortcut for the state changes that carry no payment.
	 */
	private String setOrderState(final String userID, final String accessToken, final String wsName, final String orderID) {
		return setOrderState(userID, accessToken, wsName, orderID, null);
	}

	private String setOrderState(final String userID, final String accessToken, final String wsName, final String orderID, final Payment payment) {

		// The endpoint name is the state change itself under version 1, so orderReceived posts to
		// host + "/1/orderReceived".
		String uri = getResourceURI(wsName, 1);

		// Create body
        JSONObject body = new JSONObject();

        // add orderID
        addBodyMember(body, "orderID", orderID);

        // Add payment section if needed
        if (payment != null) {
        	// The payment is sent as its text form, a JSON string value, and only when provided.
        	addBodyMember(body, "payment", payment.toString());
        }

        // Add authorization information
        addAuthorizationInfo(body, userID, accessToken);

        // Every state change returns the updated order object from the reply.
        JSONObject jsonReturn = post(uri, body);

        // return json object
        return jsonReturn.optJSONObject("order").toString();
	}



	public void orderPaid(final String userID, final String accessToken, final OrderPaidParameters orderPaidParameters) {
		String uri = getResourceURI("orderPaid", 1);

		// Create body
        JSONObject body = new JSONObject();

        // add orderID
        addBodyMember(body, "orderID", orderPaidParameters.getOrderId());
        // The gateway's raw response is forwarded unchanged together with the gateway name and
        // shipping address.
        addBodyMember(body, "gatewayRawResponse", orderPaidParameters.getGatewayRawResponse());
        addBodyMember(body, "gateway", orderPaidParameters.getGateway());
        addBodyMember(body, "shippingAddressID", orderPaidParameters.getShippingAddressID());

        // The channel member is sent only for a non-empty value.
        if (!TextUtils.isEmpty(orderPaidParameters.getMolpayChannel())) {
        	addBodyMember(body, "molpayChannel", orderPaidParameters.getMolpayChannel());
        }

        // Add authorization information
        addAuthorizationInfo(body, userID, accessToken);

        post(uri, body);
	}


	public String paypalPaymentProfile(String authUserId, String authAccessToken) {

		// Returns the profile object; bankPaymentProfile has the same shape for bank profiles.
		String uri = getResourceURI("paypalPaymentProfile", 1);

		// Create body
	    JSONObject body = new JSONObject();

	    // Add authorization information
	    addAuthorizationInfo(body, authUserId, authAccessToken);

	    JSONObject jsonReturn = post(uri, body);

	    // return json object
	    return jsonReturn.optJSONObject("profile").toString();
	}

	public String bankPaymentProfile(String authUserId, String authAccessToken) {

		// Same as paypalPaymentProfile against the bankPaymentProfile endpoint.
		String uri = getResourceURI("bankPaymentProfile", 1);

		// Create body
	    JSONObject body = new JSONObject();

	    // Add authorization information
	    addAuthorizationInfo(body, authUserId, authAccessToken);

	    JSONObject jsonReturn = post(uri, body);

	    // return json object
	    return jsonReturn.optJSONObject("profile").toString();
	}


	public String paypalAccountDetails(String authUserId, String authAccessToken) {
		String uri = getResourceURI("paypalAccountDetails", 1);

		JSONObject requestBody = new JSONObject();

		// Add authorization information
	    addAuthorizationInfo(requestBody, authUserId, authAccessToken);

	    JSONObject jsonReturn = post(uri, requestBody);
	    // Returns only the clientID member.
	    String clientId = jsonReturn.optString("clientID").toString();

		return clientId;
	}

	public void createPaypalPaymentProfile(String authUserId, String authAccessToken, PaypalPaymentProfile profile) {

		String uri = getResourceURI("createPaypalPaymentProfile", 1);

		JSONObject requestBody = new JSONObject();

		// The profile is serialised by its own toJsonObject under "profile".
		addBodyMember(requestBody, "profile", profile.toJsonObject());

		// Add authorization information
	    addAuthorizationInfo(requestBody, authUserId, authAccessToken);

	    post(uri, requestBody);
	}

	public void createBankPaymentProfile(String authUserId, String authAccessToken, BankPaymentProfile bankProfile) {

		String uri = getResourceURI("createBankPaymentProfile", 1);

		JSONObject requestBody = new JSONObject();

		// Same structure as the PayPal profile creation, with the bank profile.
		addBodyMember(requestBody, "profile", bankProfile.toJsonObject());

		// Add authorization information
	    addAuthorizationInfo(requestBody, authUserId, authAccessToken);

	    post(uri, requestBody);
	}

	public String createPayout(String authUserId, String authAccessToken, BigDecimal amount, String currency, String mode, String icNumber) {

		String uri = getResourceURI("createPayout", 1);

		// Create body
	    JSONObject body = new JSONObject();
	    JSONObject payout = new JSONObject();

	    // Add payout information
	    addBodyMember(payout, "amount", amount);
	    addBodyMember(payout, "currency", currency);
	    addBodyMember(payout, "mode", mode);
	    // The international number is included only when non-empty.
	    addBodyMemberIfNotEmpty(payout, "internationalNumber", icNumber);

	    addBodyMember(body, "payout", payout);
	    addAuthorizationInfo(body, authUserId, authAccessToken);

	    JSONObject jsonReturn = post(uri, body);

	    // Returns the created payout object.
	    return jsonReturn.optJSONObject("payout").toString();
	}

	public void updatePayout(String authUserId, String authAccessToken, String payoutID, String state) {

		String uri = getResourceURI("updatePayout", 1);

		// Create body
	    JSONObject body = new JSONObject();
	    JSONObject payout = new JSONObject();

	    // Add payout information
	    addBodyMember(payout, "payoutID", payoutID);
	    // Sets the payout identified by payoutID to the given state; the reply is ignored apart
	    // from errors.
	    addBodyMember(payout, "state", state);

	    addBodyMember(body, "payout", payout);
	    addAuthorizationInfo(body, authUserId, authAccessToken);

	    post(uri, body);
	}

	public String payout(String authUserId, String authAccessToken, String payoutID) {
		String uri = getResourceURI("payout", 1);

		// Create body
	    JSONObject body = new JSONObject();

	    // Add payout id and authorization information
	    addBodyMember(body, "payoutID", payoutID);
	    addAuthorizationInfo(body, authUserId, authAccessToken);

	    JSONObject jsonReturn = post(uri, body);
	    // Returns one payout object by id.
	    return jsonReturn.optJSONObject("payout").toString();
	}

	public String payouts(String authUserId, String authAccessToken) {

		String uri = getResourceURI("payouts", 1);

		// Create body
	    JSONObject body = new JSONObject();

	    // Add authorization information
	    addAuthorizationInfo(body, authUserId, authAccessToken);

	    JSONObject jsonReturn = post(uri, body);

	    // Returns the payouts array.
	    return jsonReturn.optJSONArray("payouts").toString();
	}

	public String getMolpayAccountDetails(String authUserId, String authAccessToken) {
		String uri = getResourceURI("molpayAccountDetails", 1);

		// Create body
	    JSONObject body = new JSONObject();

	    // Add authorization information
	    addAuthorizationInfo(body, authUserId, authAccessToken);

	    JSONObject jsonReturn = post(uri, body);

	    // Returns the whole reply envelope.
	    return jsonReturn.toString();
	}

	public String orderConvertedTotal(String authUserId, String authAccessToken, String orderID, String targetCurrency) {
		String uri = getResourceURI("orderConvertedTotal", 1);

		// Create body
	    JSONObject body = new JSONObject();

	    // Add order, currency and authorization information
	    addBodyMember(body, "orderID", orderID);
	    addBodyMember(body, "targetCurrency", targetCurrency);
	    addAuthorizationInfo(body, authUserId, authAccessToken);

	    JSONObject jsonReturn = post(uri, body);

	    // Returns the convertedPrice object for the order in the target currency.
	    return jsonReturn.optJSONObject("convertedPrice").toString();
	}
	// ---------------------------------------------------------------------------

	/**
	 * POST /1/countries
	 */
	public String getCountries(String userID, String accessToken) {

		String uri = getResourceURI("countries", 1);

		JSONObject body = new JSONObject();

		// An empty body is posted, with no authorization object.
		JSONObject jsonReturn = post(uri, body);

		return jsonReturn.optJSONArray("countries").toString();
	}

	/*
	 * POST /1/regionsCities
	 */
	public String getRegionsCities(String userID, String accessToken, String name) {

		String uri = getResourceURI("regionsCities", 1);

		// Create body
		JSONObject body = new JSONObject();
		// The country name must be sent under the key "country".
		addBodyMember(body, "country", name); // needs "country"!!

		JSONObject jsonReturn = post(uri, body);
		return jsonReturn.toString();
	}

	/**
	 * POST: /1/cities <br/>
	 *
	 * Get list of available cities for country and region
	 *
	 * @return Array with city names
	 */
	public String getCities(String userID, String accessToken, String country, String region) {

		String uri = getResourceURI("cities", 1);

		// Create body
		JSONObject body = new JSONObject();
		addBodyMember(body, "country", country);
		addBodyMember(body, "region", region);

		JSONObject jsonReturn = post(uri, body);
		// Returns the cities array for the given country and region.
		return jsonReturn.optJSONArray("cities").toString();
	}

	public boolean checkUsernameAvailability(final String username, Auth auth) {
		String uri = getResourceURI("checkUsernameAvailability", 2);

		JSONObject body = new JSONObject();
		JSONObject parameters = new JSONObject();

		// Authorization is optional: a null auth sends only the username.
		if( auth!=null )
			addAuthorizationInfo(body, auth.getUserID(),auth.getAccessToken());

		addBodyMember(parameters, "username", username);
		addBodyMember(body, "q", parameters);

		JSONObject jsonReturn = post(uri, body);
		// A missing or non-boolean available member reads as false, so callers cannot tell
		// unavailable from an unexpected reply.
		boolean availabilityResponse = jsonReturn.optBoolean("available");
		return availabilityResponse;
	}



    /**
     * POST /1/brands
     * WRAPS POST /1/brands
     */
    public String getBrands(String authUserId, String authAccessToken, String name, Range range) {
        String uri = getResourceURI("brands", 1);

        // Create body
        JSONObject body = new JSONObject();

        // add range and name
    	if( range!=null )
    			addBodyMember(body, "r", range.getJSON());
    	// Range and name are each optional; without them the server gets authorization only.
    	if( !TextUtils.isEmpty(name) )
				addBodyMember(body, "name", name);

        // Add authorization information
        addAuthorizationInfo(body, authUserId, authAccessToken);

        JSONObject jsonReturn = post(uri, body);
        String returnString = jsonReturn.optJSONArray("brands").toString();

        return returnString;
    }

    /**
     * POST /1/createBrand
     * WRAPS POST /1/createBrand
     */
    public void createBrand(final String userID, final String accessToken, final Brand brand) {
    	String uri = getResourceURI("createBrand", 1);

        // Create body
        JSONObject body = new JSONObject();

        // The brand is serialised by its own toJsonObject; the reply is discarded.
        addBodyMember(body, "brand", brand.toJsonObject());

        addAuthorizationInfo(body, userID, accessToken);

        // Perform request
        post(uri, body);
    }

	/**
	 * POST: /1/sizes <br/>
	 *
	 * @param subcategory  Wraps subcategory for which sizes should be returned
	 */
	public String getSizes(String userID, String accessToken, String subcategory) {
		String uri = getResourceURI("sizes", 1);
		// Create body
		JSONObject body = new JSONObject();
		addBodyMember(body, "subcategory", subcategory);
		addAuthorizationInfo(body, userID, accessToken);
		JSONObject jsonReturn = post(uri, body);
		// Returns the whole reply envelope for the subcategory's sizes.
		return jsonReturn.toString();
	}

	/**
	 * POST /1/searchStats
	 */
	public String getSearchStats(String authUserId, String authAccessToken) {
		String uri = getResourceURI("searchStats", 1);
        // Create body
        JSONObject body = new JSONObject();
        addAuthorizationInfo(body, authUserId, authAccessToken);
        JSONObject jsonReturn = post(uri, body);
        // Returns the whole reply envelope.
        return jsonReturn.toString();
	}


	public String getPeople(String userID, String accessToken) {
		String uri = getResourceURI("people" , 1);

		JSONObject body = new JSONObject();

		addAuthorizationInfo(body, userID, accessToken);

		JSONObject jsonReturn = post(uri, body);

		// Returns the whole reply envelope.
		return jsonReturn.toString();
	}

	/**
	 * GET metadata of a cloudbox resource
	 *
	 * @param filename
	 * @return json metadata
	 */
	public String getCBFileMeta(String filename) {
		// Call cloudbox to get the resource's metadata
		String uri = BuildConstants.getCloudboxUrl() + "/GBCloudBoxResourcesMeta/" + filename;
		// The metadata address is built from the cloud box base URL and the file name, and fetched
		// by GET with an empty JSON body, which doRequest sends as "{}".
		JSONObject jsonReturn = get(uri, new JSONObject());
		return jsonReturn.toString();
	}

	/**
	 * GET content of a cloudbox resource
	 *
	 * @param url
	 * @return json content
	 */
	public String getCBFileContent(String url) {
		// The caller supplies the complete address; the reply must be a JSON object, since
		// getDataFromEntity parses it as one.
		JSONObject jsonReturn = get(url, new JSONObject());
		return jsonReturn.toString();
	}

	/**
	 * POST /1/similarItems
	 * Get similar items
	 */
	public String getSimilarItems(String itemId, Range range) {
		// Needs no authorization; the range and item id are top-level members.
		String uri = getResourceURI("similarItems", 1);
		
		JSONObject body = new JSONObject();
		addBodyMember(body, "r", range.getJSON());
		addBodyMember(body, "itemID", itemId);

		JSONObject jsonObject = new JSONObject();

		// The reply's items array is renamed to itemMetas and total is copied, giving the shape
		// other item-meta lists use.
		JSONObject oldJsonObj = post(uri, body);
		
		// If items or total is missing, getJSONArray or getInt throws, the error goes to
		// Crashlytics and the partly filled object is returned, for example "{}" when items is
		// absent.
		try {
			jsonObject.put("itemMetas", oldJsonObj.getJSONArray("items"));
			jsonObject.put("total", oldJsonObj.getInt("total"));
		}
		catch (JSONException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}
	

	public String getComments(String itemId, Range range) {

		String uri = getResourceURI("comments", 1);

		// Create body
        JSONObject body = new JSONObject();
        addBodyMember(body, "r", range.getJSON());
        addBodyMember(body, "itemID", itemId);

        JSONObject jsonReturn = post(uri, body);
        // Returns only the messages array for the item's comments.
        String returnString = jsonReturn.optJSONArray("messages").toString();
        return returnString;
    }
	
	// ----------------------------------------------------------------------------
	// Networking
	// ----------------------------------------------------------------------------

	private JSONObject post(String resourceUrl, JSONObject body) {
		// Object-returning POST used by most calls; timeouts stay on and the reply is the parsed
		// object.
		return doRequest(resourceUrl, Method.POST, body, false);
	}
	
	/**
	 * String-returning POST used where callers need the full reply text; the third argument is not
	 * read, and the request goes through the five-argument doRequest.
	 */
	private String post(String resourceUrl, JSONObject body, boolean internetCheck) {
		return doRequest(resourceUrl, Method.POST, body, false, true);
	}

	/**
	 * GET through the same pipeline as post; a non-null body is still attached as a JSON entity.
	 */
	private JSONObject get(String resourceUrl, JSONObject body) {
		return doRequest(resourceUrl, Method.GET, body, false);
	}

	/**
	 * Same steps as the object-returning doRequest, but returns the reply as text.
	 */
	private String doRequest(String resourceUrl, Method method, JSONObject body, boolean noTimeout, boolean enableCompression) {
		// Stays false, so the resend block below runs at most once per call and the second reply
		// is not retried again.
		boolean repeatedRequest = false;

		Logger.d(this, "POST " + resourceUrl);
		Logger.d(this, "Body: " + ((body == null) ? "null" : body.toString()));
		
		// The request is recorded first and the response later, so the logger can pair them as the
		// last request.
		FabricLogger.getInstance().logServerCall(resourceUrl, body, null, FabricLogger.StoreCallBehavior.STORE_REQUEST_ONLY);

		// Check internet
		if (!Utils.hasInternet(application)) {
			// Without a connection the call is logged with no response and fails fast with a
			// connector error carrying the localised network message.
			FabricLogger.getInstance().logServerCall(resourceUrl, body, null, FabricLogger.StoreCallBehavior.STORE_RESPONSE_FOR_LAST_REQUEST);
			FabricLogger.getInstance().log(this, FabricLogger.Source.NETWORKING, resourceUrl + " -> " + resources.getString(R.string.remoting_error_network));
			throw new RpcException(Status.CONNECTOR_ERROR_CONNECTION, resources.getString(R.string.remoting_error_network));
		}
		
		FabricLogger.getInstance().log(this, FabricLogger.Source.NETWORKING, resourceUrl);

		// An empty JSON form set is the default entity; it stays in place only when body is null.
		FormDataSet formDataSet = new FormDataSet();
		formDataSet.setMediaType(MediaType.APPLICATION_JSON);

		// A fresh client per request; noTimeout false applies the 30 second socket and connect
		// timeouts.
		ClientResource clientResource = createClientResource(noTimeout);

		Request request = new Request(method, resourceUrl);
		request.setEntity(formDataSet);

		// The user agent is set before the request is attached to the client resource.
		setUserAgent(request);

		Map<String, Object> attributes = request.getAttributes();

		if (attributes == null) {
			attributes = new ConcurrentHashMap<String, Object>();
		}

		if (body != null) {
			final String oldString = "\\/";
			final String newString = "/";

			// org.json escapes "/" as "\/" when serialising; this undoes it, so a value written
			// a/b goes out as a/b rather than a\/b.
			String bodyString = body.toString().replace(oldString, newString);
			Representation representation = new JsonRepresentation(bodyString);
			request.setEntity(representation);
		}

		clientResource.setRequest(request);

		// handle performs the HTTP exchange synchronously on the calling thread and returns the
		// response entity.
		Representation entity = clientResource.handle();

		// Throws an RpcException if the entity cannot be read or parsed; an empty entity becomes
		// an empty object, which counts as success.
		JSONObject result = getDataFromEntity(clientResource, entity);

		Logger.d(this, "Result: " + (result == null ? "null" : result.toString()));

		// Failures of the first attempt are reported to Crashlytics before any resend, so a
		// resend's reply is never reported.
		reportApiError(result, resourceUrl, body == null ? null : body);

		FabricLogger.getInstance().logServerCall(resourceUrl, body, result, FabricLogger.StoreCallBehavior.STORE_RESPONSE_FOR_LAST_REQUEST);

		// Resend in case of error
		if (getResultCode(result) == STATUS_ERROR && !repeatedRequest) {
			// On the generic error status the same request is sent again after one second and the
			// new reply replaces the first.
			resendPause();
			entity = clientResource.handle();
			result = getDataFromEntity(clientResource, entity);

			Logger.d(this, "Result: " + (result == null ? "null" : result.toString()));
		}

		try {
			// Reads and discards any unread content of the response so the connection can be
			// released before the client stops.
			entity.exhaust();
		} catch (Exception e) {
			// do nothing
		}
		// Stops the per-request client created in createClientResource.
		stopClient(clientResource);

		// Converts a non-zero status in the final reply into an exception, so the return below is
		// reached only with status 0 or no status.
		throwExceptionOnError(result);

		return result.toString();
	}
	
	/**
	 * Core of post and get: connectivity check, send, parse, single resend on generic error,
	 * cleanup, then status check.
	 */
	private JSONObject doRequest(String resourceUrl, Method method, JSONObject body, boolean noTimeout) {
		boolean repeatedRequest = false;

		Logger.d(this, "POST " + resourceUrl);
		Logger.d(this, "Body: " + ((body == null) ? "null" : body.toString()));
		
		FabricLogger.getInstance().logServerCall(resourceUrl, body, null, FabricLogger.StoreCallBehavior.STORE_REQUEST_ONLY);

		// Check internet
		if (!Utils.hasInternet(application)) {
			FabricLogger.getInstance().logServerCall(resourceUrl, body, null, FabricLogger.StoreCallBehavior.STORE_RESPONSE_FOR_LAST_REQUEST);
			FabricLogger.getInstance().log(this, FabricLogger.Source.NETWORKING, resourceUrl + " -> " + resources.getString(R.string.remoting_error_network));
			throw new RpcException(Status.CONNECTOR_ERROR_CONNECTION, resources.getString(R.string.remoting_error_network));
		}
		
		FabricLogger.getInstance().log(this, FabricLogger.Source.NETWORKING, resourceUrl);

		FormDataSet formDataSet = new FormDataSet();
		formDataSet.setMediaType(MediaType.APPLICATION_JSON);

		// Each call has its own Context and Client, so timeouts and client state are not shared
		// between requests.
		ClientResource clientResource = createClientResource(noTimeout);

		Request request = new Request(method, resourceUrl);
		request.setEntity(formDataSet);

		setUserAgent(request);

		Map<String, Object> attributes = request.getAttributes();

		if (attributes == null) {
			attributes = new ConcurrentHashMap<String, Object>();
		}

		if (body != null) {
			final String oldString = "\\/";
			final String newString = "/";

			String bodyString = body.toString().replace(oldString, newString);
			// A non-null body replaces the form set as the request entity.
			Representation representation = new JsonRepresentation(bodyString);
			request.setEntity(representation);
		}

		clientResource.setRequest(request);

		Representation entity = clientResource.handle();

		JSONObject result = getDataFromEntity(clientResource, entity);

		Logger.d(this, "Result: " + (result == null ? "null" : result.toString()));
		
		// Here the response is logged before reportApiError, the reverse of the string-returning
		// overload; both happen before any resend.
		FabricLogger.getInstance().logServerCall(resourceUrl, body, result, FabricLogger.StoreCallBehavior.STORE_RESPONSE_FOR_LAST_REQUEST);

		reportApiError(result, resourceUrl, body == null ? null : body);

		// Resend in case of error
		if (getResultCode(result) == STATUS_ERROR && !repeatedRequest) {
			// Pause, resend and reparse happen only when the first reply's status is 1.
			resendPause();
			entity = clientResource.handle();
			result = getDataFromEntity(clientResource, entity);

			Logger.d(this, "Result: " + (result == null ? "null" : result.toString()));
		}

		try {
			entity.exhaust();
		} catch (Exception e) {
			// do nothing
		}
		stopClient(clientResource);

		throwExceptionOnError(result);

		// The returned object is the final reply, including its status member.
		return result;
	}

	/**
	 * Uploads one or more files as multipart form parts plus an optional "meta" part holding the
	 * JSON body, through the same send, parse and resend steps as doRequest.
	 */
	private JSONObject postMultipart(String resourceUrl, JSONObject body, Map<String, File> uploadFileMap) {
		Logger.d(this, "POST " + resourceUrl);
		Logger.d(this, "Body (excl. image-data): " + ((body == null) ? "null" : body.toString()));

		boolean repeatedRequest = false;

		// Check internet
		if (!Utils.hasInternet(application)) {
			throw new RpcException(Status.CONNECTOR_ERROR_CONNECTION, resources.getString(R.string.remoting_error_network));
		}

		// An empty or null map is rejected as a bad request before anything is sent.
		if (uploadFileMap == null || uploadFileMap.size() == 0) {
			throw new RpcException(Status.CLIENT_ERROR_BAD_REQUEST, resources.getString(R.string.remoting_error_undefined));
		}

		// Create multipart
		FormDataSet formDataSet = new FormDataSet();
		// A fixed multipart boundary is set on the form set.
		String multipartBoundary = "---------------------------3133303598266898331941761856";

		formDataSet.setMediaType(MediaType.MULTIPART_FORM_DATA);
		formDataSet.setMultipartBoundary(multipartBoundary);
		formDataSet.setMultipart(true);
		Series<FormData> entries = formDataSet.getEntries();

		if( uploadFileMap!=null ) {
			for (Map.Entry<String, File> uploadFileMapEntry : uploadFileMap.entrySet()) {
				// Every file must exist and be non-empty; the first one that is not aborts the
				// whole upload with a bad-request exception.
				if( uploadFileMapEntry.getValue()==null || !uploadFileMapEntry.getValue().exists() || uploadFileMapEntry.getValue().length()==0 ) {
					throw new RpcException(Status.CLIENT_ERROR_BAD_REQUEST, resources.getString(R.string.remoting_error_undefined));
				}
	
				// Each file is sent as an octet stream part named by its map key.
				FileRepresentation representation = new FileRepresentation(uploadFileMapEntry.getValue(), MediaType.APPLICATION_OCTET_STREAM);
				FormData formData = new FormData(uploadFileMapEntry.getKey(), representation);
				entries.add(formData);
			}
		}

		// The JSON body travels as a text part named "meta" rather than as the request entity.
		if( body!=null )
			entries.add("meta", body.toString());

		// Uploads run without socket and connect timeouts, since noTimeout is true.
		ClientResource clientResource = createClientResource(true);
		// The request entity is buffered by Restlet before it is sent.
		clientResource.setRequestEntityBuffering(true);

		Request request = new Request(Method.POST, resourceUrl);
		request.setEntity(formDataSet);

		setUserAgent(request);

		clientResource.setRequest(request);

		// Unlike doRequest, this path writes nothing to FabricLogger.
		Representation entity = clientResource.handle();

		JSONObject result = getDataFromEntity(clientResource, entity);

		Logger.d(this, "Result: " + (result == null ? "null" : result.toString()));

		reportApiError(result, resourceUrl, body == null ? null : body);

		// Resend in case of error
		if (getResultCode(result) == STATUS_ERROR && !repeatedRequest) {
			resendPause();
			entity = clientResource.handle();
			result = getDataFromEntity(clientResource, entity);

			Logger.d(this, "Result: " + (result == null ? "null" : result.toString()));
		}

		try {
			entity.exhaust();
		} catch (Exception e) {
			// do nothing
		}
		stopClient(clientResource);

		throwExceptionOnError(result);

		return result;
	}

	/**
	 * Only stops the next handler when it is a Restlet Client; any failure while stopping is
	 * ignored.
	 */
	private void stopClient(ClientResource clientResource) {
		try {
			if (clientResource.getNext() instanceof Client) {
				((Client) clientResource.getNext()).stop();
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Single-file form used by uploadResource, with the file placed under the part name "data".
	 */
	private JSONObject postMultipart(String resourceUrl, JSONObject body, File uploadImage) {
		Map<String, File> uploadFileMap = new HashMap<String, File>();
		uploadFileMap.put("data", uploadImage);

		return postMultipart(resourceUrl, body, uploadFileMap);
	}

	// ----------------------------------------------------------------------------
	// Helpers
	// ----------------------------------------------------------------------------

	private void throwExceptionOnError(JSONObject result) {
		// Checks run in a fixed order: unauthorized, OAuth scopes, outdated app, blocked user,
		// then any other non-zero status.
		if (result != null) {
			// optInt gives 0 for a missing member, so a reply without errorCode or "s" raises
			// nothing.
			int errorCode = result.optInt(KEY_CODE);
			int resultCode = result.optInt(KEY_STATUS);
			
			// Status 3 raises UnauthorizedException carrying the server's errorDescription, or ""
			// when absent.
			if (resultCode == STATUS_UNAUTHORIZED) {
				throw new UnauthorizedException(
						getErrorStatus(resultCode),
						getErrorMessage(resultCode))
						.setServerErrorDescription(result.optString("errorDescription"));
			}
			else if(resultCode == STATUS_AUTHORIZEOAUTHSCOPES) {
				// Start empty so the exception receives "" for any action or info member that is
				// missing or unreadable.
				String action = "";
				String info = "";
				try {
					if(result.has(KEY_ACTION) && result.getString(KEY_ACTION) != null) {
						action = result.getString(KEY_ACTION).toString();
					}
					if(result.has(KEY_INFO) && result.getString(KEY_INFO) != null) {
						info = result.getString(KEY_INFO).toString();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// For status 5 getErrorStatus and getErrorMessage fall to their default branches,
				// giving an internal-error status and the default message.
				throw new AuthorizeOAuthScopesException(
						getErrorStatus(resultCode),
						getErrorMessage(resultCode),
						action,
						info);
			}
			else if (resultCode == STATUS_APP_OUTDATED) {
				// Status 4 maps to the version-not-supported status.
				throw new AppOutdatedException(getErrorStatus(resultCode),getErrorMessage(resultCode));
			}
			else if (resultCode == STATUS_MALFORMED_REQUEST && errorCode == STATUS_BLOCKED) {
				// Status 2 with errorCode 8 raises UserIsBlockedException; status 2 with any other
				// errorCode falls through to the generic RpcException below.
				throw new UserIsBlockedException();
			}
			else if (resultCode != STATUS_OK) {
				// Any remaining non-zero status, for example 1 on a repeated failure, becomes an
				// RpcException with the mapped status and message.
				throw new RpcException(getErrorStatus(resultCode),getErrorMessage(resultCode))
						.setServerErrorDescription(result.optString("errorDescription"));
            }
		}
	}

	/**
	 * A null reply counts as status 0; a reply without "s" also reads as 0 through optInt.
	 */
	private int getResultCode(JSONObject result) {
		if (result == null) {
			return 0;
		}
		else {
			return result.optInt(KEY_STATUS);
		}
	}

	/**
	 * Maps the reply status to a Restlet status for exceptions; codes outside 1 to 4 fall to an
	 * internal server error.
	 */
	private Status getErrorStatus(int resultCode) {
		Status status;

		switch (resultCode) {
		case STATUS_ERROR:
			status = Status.SERVER_ERROR_INTERNAL;
			break;

		case STATUS_MALFORMED_REQUEST:
			status = Status.CLIENT_ERROR_BAD_REQUEST;
			break;

		case STATUS_UNAUTHORIZED:
			status = Status.CLIENT_ERROR_UNAUTHORIZED;
			break;

		case STATUS_APP_OUTDATED:
			status = Status.SERVER_ERROR_VERSION_NOT_SUPPORTED;
			break;

		default:
			status = Status.SERVER_ERROR_INTERNAL;
			break;

		}

		return status;
	}

	/**
	 * Picks the localised message for a status; unknown codes, including 0 and 5, get the default
	 * message resource.
	 */
	private String getErrorMessage(int resultCode) {
		String message;

		switch (resultCode) {
		case STATUS_ERROR:

			// general error
			message = application.getString(R.string.remoting_ws_generic);
			break;
		case STATUS_MALFORMED_REQUEST:

			// wrong body / no body
			message = application.getString(R.string.remoting_ws_request);
			break;
		case STATUS_UNAUTHORIZED:

			// authorized failed
			message = application.getString(R.string.remoting_ws_auth);
			break;
		case STATUS_APP_OUTDATED:

			// app outdated
			message = application.getString(R.string.remoting_ws_outdated);
			break;
		default:

			// ok
			message = application.getString(R.string.remoting_ws_ok);
			break;
		}

		return message;
	}

	/**
	 * Turns the response entity into a JSON object; empty text becomes an empty object.
	 */
	private JSONObject getDataFromEntity(ClientResource resource, Representation entity) {
		String entityString = null;

		try {
			// getText reads the stream; a null entity throws here as well and is handled by the
			// catch.
			entityString = entity.getText();
			return (!TextUtils.isEmpty(entityString))
					? new JSONObject(entityString)
							: new JSONObject();
		}
		catch (Exception exception) {
			logError(exception);
			// Any read or parse failure becomes an RpcException carrying the HTTP status from the
			// client resource, so non-JSON replies end the call here before any status check.
			throw new RpcException(resource.getStatus(), resources.getString(R.string.remoting_error_webservice));
		}
	}

	// Setter for requestBody

	private void addAuthorizationInfo(JSONObject requestBody, String userId,
			String accessToken) {
		// Nests credentials in a new "a" object in the request body.
		addAuthorizationInfo(requestBody, userId, accessToken, false);
	}

	/**
	 * With skipObjectCreation true, userID and accessToken go directly into the given object
	 * instead of a nested "a" object.
	 */
	private void addAuthorizationInfo(JSONObject requestBody, String userId, String accessToken, boolean skipObjectCreation) {
		// Nothing is added when either value is null or empty, so such calls go out
		// unauthenticated rather than failing here.
		if (userId == null || accessToken == null || (userId.length() == 0) || (accessToken.length() == 0)) {
			return;
		}

		try {
			JSONObject a;

			if (skipObjectCreation) {
				a = requestBody;
			}
			else {
				a = new JSONObject();
				// The new object is attached before it is filled; the body holds a reference, so
				// the later puts still appear in it.
				requestBody.putOpt(KEY_AUTH, a);
			}

			a.putOpt(KEY_AUTH_USER_ID, userId);
			a.putOpt(KEY_AUTH_ACCESS_TOKEN, accessToken);
		}
		catch (JSONException exception) {
			logError(exception);
		}
	}

	/**
	 * putOpt leaves the body unchanged when the value is null, so callers can pass optional values
	 * through this helper; a JSONException is only logged.
	 */
	private void addBodyMember(JSONObject data, String key,
			Object value) {
		try {
			data.putOpt(key, value);
		} catch (JSONException e) {
			logError(e);
		}
	}

	/**
	 * Copies the list into a JSON array under the key; serialisation errors are only logged.
	 */
	private void addBodyMemberAsJsonArray(JSONObject data, String key, List<String> value) {
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(value);
			data.putOpt(key, jsonArray);
		} catch (JSONException e) {
			logError(e);
		}
	}

	/**
	 * Parses JSON text into an object before nesting it; text that does not parse is logged and
	 * the member is left out.
	 */
	private void addBodyMemberAsJsonObject(JSONObject data, String key, String value) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(value);
			data.putOpt(key, jsonObject);
		} catch (JSONException e) {
			logError(e);
		}
	}

	/**
	 * Skips null values explicitly, unlike addBodyMember, which relies on putOpt.
	 */
	private void addBodyMemberIfNotNull(JSONObject data, String key,
			Object value) {
		if (value != null) {
			addBodyMember(data, key, value);
		}
	}

	/**
	 * Skips both null and empty strings.
	 */
	private void addBodyMemberIfNotEmpty(JSONObject data, String key,
			String value) {
		if (!TextUtils.isEmpty(value)) {
			addBodyMember(data, key, value);
		}
	}

	/**
	 * Skips null and empty lists, so no empty array is sent.
	 */
	private void addBodyMemberIfNotNullAsJsonArray(JSONObject data, String key, List<String> value) {
		if (value != null && !value.isEmpty()) {
			addBodyMemberAsJsonArray(data, key, value);
		}
	}

	/**
	 * Builds a one-request Restlet client over HTTP; the client resource's own address is empty
	 * because the full address is set on the Request later.
	 */
	private ClientResource createClientResource(boolean noTimeout) {
		Context context = new Context();
		// With noTimeout false, the socket and connect timeouts are both 30000 ms, that is 30
		// seconds each.
		if(!noTimeout) {
			context.getParameters().add("socketTimeout", String.valueOf(30000));
			context.getParameters().add("connectTimeout", String.valueOf(30000));
		}
		Client client = new Client(context, Protocol.HTTP);

		ClientResource clientResource = new ClientResource("");
		clientResource.setRetryAttempts(RETRY_ATTEMPTS);
		// Retry on error is enabled but RETRY_ATTEMPTS is 0, so Restlet makes no extra attempts.
		clientResource.setRetryOnError(true);
		clientResource.setNext(client);
		clientResource.setProtocol(Protocol.HTTP);

		return clientResource;
	}

	/**
	 * Defaults the version to 0, which the three-argument form turns into 2.
	 */
	private String getResourceURI(String resourceEndpoint) {
		return getResourceURI(resourceEndpoint, 0);
	}

	/**
	 * Uses the API server from BuildConstants as host.
	 */
	private String getResourceURI(String resourceEndpoint, int version) {
		return getResourceURI(resourceEndpoint, version, BuildConstants.getServerUrl());
	}

	/**
	 * Joins host, version and endpoint with slashes: version 0 gives host + "/2/" + endpoint,
	 * version 3 gives host + "/3/" + endpoint, and version -1 gives host + "/" + endpoint.
	 */
	private String getResourceURI(String resourceEndpoint, int version, String host) {
		StringBuilder baseUri = new StringBuilder();

		baseUri.append(host).append("/");
        // Version 0 is sent as version 2, version -1 adds no version segment
		if (version != -1) {
          baseUri.append(version == 0 ? 2 : version).append("/");
        }
		baseUri.append(resourceEndpoint);
		return baseUri.toString();
	}

	/**
	 * Errors passed here are only printed, not rethrown, so the callers continue.
	 */
	private void logError(Exception exception) {
		exception.printStackTrace();
	}

	/**
	 * Waits one second before the single resend; an interrupt ends the wait early and the resend
	 * still happens.
	 */
	private void resendPause() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null instead of throwing when the text is not a JSON object, which lets callers test
	 * whether a value can be nested as an object.
	 */
	private JSONObject getJSON(String data) {
		
		JSONObject json = null;
		
		try {
			json = new JSONObject(data);
		}
		catch(Exception e) {
		}
		
		return json;
		
	}
	
	/**
	 * Applies the agent string from NetworkUtils when both it and the request's client info are
	 * available; otherwise the default agent stays.
	 */
	private void setUserAgent(Request request) {
		
		String userAgent = NetworkUtils.getUserAgent(application);
		
		if (request.getClientInfo() != null && userAgent != null) {
			request.getClientInfo().setAgent(userAgent);
		}
		
	}

    /*
     * POST /1/isEMEmailClaimed
     * WRAPS POST /1/isEMEmailClaimed
     */
    public boolean checkEmailAvailability(String email) {
        // Version 1 endpoint needing only the email.
        String uri = getResourceURI("isEMEmailClaimed", 1);

        // Create body
        JSONObject body = new JSONObject();

        // add email
        addBodyMember(body, "email", email);

        JSONObject jsonReturn = post(uri, body);
        // True means the email is already claimed; a missing or non-boolean member reads as false.
        boolean availabilityResponse = jsonReturn.optBoolean("claimed");

        // a missing or non-boolean "claimed" value is returned as false
        return availabilityResponse;
    }

	/**
	 * Sends a non-fatal Crashlytics report for a reply whose status is non-zero, with the endpoint
	 * and a masked copy of the request body placed as the first stack frames.
	 */
	private void reportApiError(JSONObject result, String resourceUrl, JSONObject body) {
		try {

			final String resPosition = resourceUrl;
			String resBodyPosition = "";
			String AccessToken = "******";
			// The reply is copied through its text so the report works on a separate object.
			String sJson = result.toString();

			if( !TextUtils.isEmpty(sJson) ) {
				JSONObject jRes = new JSONObject(sJson);
				// A reply without "s" reads as 0 and is not reported.
				int s = getResultCode(jRes);

				if( s != STATUS_OK ) {

					if( TextUtils.isEmpty(sJson) ) {
						sJson = " Empty Response !!";
					}

					// The exception message is the reply text, and its stack trace is rebuilt
					// below.
					Exception stacktrace = new Exception(sJson);

					StackTraceElement[] lst = stacktrace.getStackTrace();
					List<StackTraceElement> newList = new LinkedList<StackTraceElement>( Arrays.asList(lst) );

					// The first frame holds the endpoint and status, for example host +
					// "/2/ratings,S=1", so reports group by endpoint and code.
					StackTraceElement endpointInfo = new StackTraceElement("RESTClient", resPosition+",S="+s, "API ERROR RESPONSE", 1000);
					newList.add(0, endpointInfo);

					if( body!=null ) {
						// mask the access token and the passport in a copy of the body, also inside the auth object
						JSONObject loggedBody = new JSONObject(body.toString());
						// Masking works on a parsed copy, so the body that was sent is not
						// altered; the passport under "p" is replaced whole by asterisks.
						if( loggedBody.has("p") ) {
							loggedBody.put("p", AccessToken);
						}
						if( loggedBody.has(KEY_AUTH_ACCESS_TOKEN) ) {
							loggedBody.put(KEY_AUTH_ACCESS_TOKEN, AccessToken);
						}
						// The token inside the nested "a" object is masked as well as any
						// top-level accessToken.
						JSONObject auth = loggedBody.optJSONObject(KEY_AUTH);
						if( auth != null && auth.has(KEY_AUTH_ACCESS_TOKEN) ) {
							auth.put(KEY_AUTH_ACCESS_TOKEN, AccessToken);
						}
						resBodyPosition = loggedBody.toString();

						// The masked body is placed as the second frame, after the endpoint frame.
						StackTraceElement bodyInfo = new StackTraceElement("RESTClient", resBodyPosition," : Request Body", 1001);
						newList.add(1, bodyInfo);
					}

					// The synthetic frames come first, followed by the real frames of this call.
					stacktrace.setStackTrace(newList.toArray( new StackTraceElement[newList.size()] ));
					Crashlytics.logException(stacktrace);
				}
			}
		} catch (JSONException e) {
			// A parse failure while building the report is itself sent to Crashlytics instead of
			// interrupting the request.
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

}
