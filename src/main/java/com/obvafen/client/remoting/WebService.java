/*
 * Collects the app's server calls behind one shared object. Each request method wraps its
 * arguments in a request object built with the stored application and REST client, may set that
 * request's bypass-cache flag, and hands it to the shared WebServiceEngine. Most request methods
 * return void and answer only through the DataRequestCallback given to the request. The two
 * autocomplete "Async" methods instead return the value from engine.getRequestResult, or null.
 * Callers get the single instance from getInstance, which fixes the application, client and engine
 * for the rest of the process; a few calls queue nothing unless UserInfoManager.hasAuth() is true.
 */
package com.obvafen.client.remoting;

import android.content.Context;
import android.text.TextUtils;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.AlertCategory;
import com.obvafen.client.model.AlertFilter;
import com.obvafen.client.model.AppVersion;
import com.obvafen.client.model.Auth;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.BiddingSummary;
import com.obvafen.client.model.ConnectedSocialNetwork;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.ItemMetaList;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.Location;
import com.obvafen.client.model.Notification;
import com.obvafen.client.model.OverlayInsertion;
import com.obvafen.client.model.OverlayProperties;
import com.obvafen.client.model.Person;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.RecommendedUser;
import com.obvafen.client.model.SellerItemSummary;
import com.obvafen.client.model.ShoppingBanner;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.model.api.Overlay;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.payment.AccountBalance;
import com.obvafen.client.model.payment.Address;
import com.obvafen.client.model.payment.AddressFilter;
import com.obvafen.client.model.payment.BankPaymentProfile;
import com.obvafen.client.model.payment.MolpayAccountDetails;
import com.obvafen.client.model.payment.Order;
import com.obvafen.client.model.payment.OrderFilter;
import com.obvafen.client.model.payment.OrderInsertion;
import com.obvafen.client.model.payment.OrderPaidParameters;
import com.obvafen.client.model.payment.Payment;
import com.obvafen.client.model.payment.Payout;
import com.obvafen.client.model.payment.PaypalPaymentProfile;
import com.obvafen.client.model.sell.Brand;
import com.obvafen.client.model.sell.SizesWrapper;
import com.obvafen.client.model.stats.CompoundStatsEntry;
import com.obvafen.client.model.v2.AuthResult;
import com.obvafen.client.model.v2.BiddingFlow;
import com.obvafen.client.model.v2.Country;
import com.obvafen.client.model.v2.CountryRegionsCities;
import com.obvafen.client.model.v2.FacebookAccount;
import com.obvafen.client.model.v2.FacebookGroup;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.Marketplace;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.model.v2.MyFriends;
import com.obvafen.client.model.v2.MyProfileResult;
import com.obvafen.client.model.v2.Passport;
import com.obvafen.client.model.v2.Rating;
import com.obvafen.client.model.v2.RatingOpportunity;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.model.v2.SearchAlert;
import com.obvafen.client.model.v2.SellingSummaryFilter;
import com.obvafen.client.model.v2.Settings;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.model.v2.UtmAnalytics;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.obvafen.client.remoting.requests.CheckEmailAvailabilityRequest;
import com.obvafen.client.remoting.requests.CheckUsernameAvailabilityRequest;
import com.obvafen.client.remoting.requests.DeleteSearchAlertRequest;
import com.obvafen.client.remoting.requests.FindUsersRequest;
import com.obvafen.client.remoting.requests.GetAlertsV4Request;
import com.obvafen.client.remoting.requests.GetAppVersionRequest;
import com.obvafen.client.remoting.requests.GetCommentsRequest;
import com.obvafen.client.remoting.requests.GetDetailedUserRequest;
import com.obvafen.client.remoting.requests.GetFollowersRequest;
import com.obvafen.client.remoting.requests.GetFollowingRequest;
import com.obvafen.client.remoting.requests.GetItemMetasRequest;
import com.obvafen.client.remoting.requests.GetItemRequest;
import com.obvafen.client.remoting.requests.GetLikedItemsRequest;
import com.obvafen.client.remoting.requests.GetMyProfileRequest;
import com.obvafen.client.remoting.requests.GetOffersMadeRequest;
import com.obvafen.client.remoting.requests.GetOffersReceivedRequest;
import com.obvafen.client.remoting.requests.GetRegionsCitiesRequest;
import com.obvafen.client.remoting.requests.GetSettingsRequest;
import com.obvafen.client.remoting.requests.GetShoppingListsRequest;
import com.obvafen.client.remoting.requests.GetUnreadNotificationCountRequest;
import com.obvafen.client.remoting.requests.ItemsRequest;
import com.obvafen.client.remoting.requests.LogoutRequest;
import com.obvafen.client.remoting.requests.MyFriendsRequest;
import com.obvafen.client.remoting.requests.NotificationStatusRequest;
import com.obvafen.client.remoting.requests.OverlayRequest;
import com.obvafen.client.remoting.requests.PeopleRequest;
import com.obvafen.client.remoting.requests.RegisterDeviceForPushNotificationsRequest;
import com.obvafen.client.remoting.requests.RelistItemRequest;
import com.obvafen.client.remoting.requests.ReportItemRequest;
import com.obvafen.client.remoting.requests.SearchStatsRequest;
import com.obvafen.client.remoting.requests.SetConversationReadStateRequest;
import com.obvafen.client.remoting.requests.SetItemLikeStateRequest;
import com.obvafen.client.remoting.requests.SetItemPubliclyVisibleRequest;
import com.obvafen.client.remoting.requests.SetItemWishListStateRequest;
import com.obvafen.client.remoting.requests.SetUserFollowingStateRequest;
import com.obvafen.client.remoting.requests.SimilarItemsRequest;
import com.obvafen.client.remoting.requests.UpdateProfileRequest;
import com.obvafen.client.remoting.requests.payments.CreateAddressRequest;
import com.obvafen.client.remoting.requests.payments.CreateBankPaymentProfileRequest;
import com.obvafen.client.remoting.requests.payments.CreateOrderRequest;
import com.obvafen.client.remoting.requests.payments.CreatePayoutRequest;
import com.obvafen.client.remoting.requests.payments.CreatePaypalPaymentProfileRequest;
import com.obvafen.client.remoting.requests.payments.GetAccountBalanceRequest;
import com.obvafen.client.remoting.requests.payments.GetAddressRequest;
import com.obvafen.client.remoting.requests.payments.GetAddressesRequest;
import com.obvafen.client.remoting.requests.payments.GetBankPaymentProfileRequest;
import com.obvafen.client.remoting.requests.payments.GetMolpayAccountDetailsRequest;
import com.obvafen.client.remoting.requests.payments.GetOrderConvertedTotalRequest;
import com.obvafen.client.remoting.requests.payments.GetOrderRequest;
import com.obvafen.client.remoting.requests.payments.GetOrdersRequest;
import com.obvafen.client.remoting.requests.payments.GetPayoutRequest;
import com.obvafen.client.remoting.requests.payments.GetPayoutsRequest;
import com.obvafen.client.remoting.requests.payments.GetPaypalAccountDetailsRequest;
import com.obvafen.client.remoting.requests.payments.GetPaypalPaymentProfileRequest;
import com.obvafen.client.remoting.requests.payments.InstantOfferRequest;
import com.obvafen.client.remoting.requests.payments.OrderShippedRequest;
import com.obvafen.client.remoting.requests.payments.SetOrderPaidRequest;
import com.obvafen.client.remoting.requests.payments.SetOrderStateRequest;
import com.obvafen.client.remoting.requests.payments.UpdateAddressRequest;
import com.obvafen.client.remoting.requests.payments.UpdateOrderRequest;
import com.obvafen.client.remoting.requests.payments.UpdatePayoutRequest;
import com.obvafen.client.remoting.requests.sell.CreateBrandRequest;
import com.obvafen.client.remoting.requests.sell.GetBrandsRequest;
import com.obvafen.client.remoting.requests.sell.GetSizesRequest;
import com.obvafen.client.remoting.requests.v2.AcceptOfferRequest;
import com.obvafen.client.remoting.requests.v2.AuthenticateRequest;
import com.obvafen.client.remoting.requests.v2.CancelOfferRequest;
import com.obvafen.client.remoting.requests.v2.CreateRequestForNewMarketplace;
import com.obvafen.client.remoting.requests.v2.CreateSearchAlertRequest;
import com.obvafen.client.remoting.requests.v2.CreateUtmAnalyticsRequest;
import com.obvafen.client.remoting.requests.v2.DeclineOfferRequest;
import com.obvafen.client.remoting.requests.v2.DismissAlertRequest;
import com.obvafen.client.remoting.requests.v2.EMPasswordResetLinkRequest;
import com.obvafen.client.remoting.requests.v2.EmailLoginRequest;
import com.obvafen.client.remoting.requests.v2.EmailRegisterUserRequest;
import com.obvafen.client.remoting.requests.v2.GetAlertsCountRequest;
import com.obvafen.client.remoting.requests.v2.GetAutocompleteHashtagsAsyncRequest;
import com.obvafen.client.remoting.requests.v2.GetAutocompleteHashtagsRequest;
import com.obvafen.client.remoting.requests.v2.GetAutocompleteUsernameAsyncRequest;
import com.obvafen.client.remoting.requests.v2.GetBiddingFlowRequest;
import com.obvafen.client.remoting.requests.v2.GetCategoriesRequest;
import com.obvafen.client.remoting.requests.v2.GetCitiesRequest;
import com.obvafen.client.remoting.requests.v2.GetConnectedSocialNetworks;
import com.obvafen.client.remoting.requests.v2.GetCountriesRequest;
import com.obvafen.client.remoting.requests.v2.GetFacebookAccountsRequest;
import com.obvafen.client.remoting.requests.v2.GetFacebookGroupsRequest;
import com.obvafen.client.remoting.requests.v2.GetItemsRequiringRatingRequest;
import com.obvafen.client.remoting.requests.v2.GetMarketplaces;
import com.obvafen.client.remoting.requests.v2.GetMyMarketplaces;
import com.obvafen.client.remoting.requests.v2.GetOverlaysRequest;
import com.obvafen.client.remoting.requests.v2.GetRatingsRequest;
import com.obvafen.client.remoting.requests.v2.GetRecommendUsersRequest;
import com.obvafen.client.remoting.requests.v2.GetSearchAlertsRequest;
import com.obvafen.client.remoting.requests.v2.GetSellingSummaryRequest;
import com.obvafen.client.remoting.requests.v2.GetWishListRequest;
import com.obvafen.client.remoting.requests.v2.JoinMarketplace;
import com.obvafen.client.remoting.requests.v2.LeaveMarketplace;
import com.obvafen.client.remoting.requests.v2.LeaveRatingRequest;
import com.obvafen.client.remoting.requests.v2.NewChatMessageRequest;
import com.obvafen.client.remoting.requests.v2.NewCommentRequest;
import com.obvafen.client.remoting.requests.v2.NewOfferRequest;
import com.obvafen.client.remoting.requests.v2.NewQuickItemRequest;
import com.obvafen.client.remoting.requests.v2.RegisterUsernameRequest;
import com.obvafen.client.remoting.requests.v2.SetItemSoldStateRequest;
import com.obvafen.client.remoting.requests.v2.SetNotificationStateRequest;
import com.obvafen.client.remoting.requests.v2.ShareGenericRequest;
import com.obvafen.client.remoting.requests.v2.ShareItemRequest;
import com.obvafen.client.remoting.requests.v2.UpdateItemRequest;
import com.obvafen.client.remoting.requests.v2.UpdateOfferRequest;
import com.obvafen.client.remoting.requests.v2.UploadResourceRequest;
import com.obvafen.client.remoting.responses.UpdateProfileResponse;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.cloudbox.CloudBoxFileMeta;
import com.obvafen.client.tool.cloudbox.GetCloudBoxFileMetaRequest;
import com.obvafen.client.tool.cloudbox.GetCloudBoxFileRequest;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request built here shares one application, one RESTClient and one WebServiceEngine. Any
 * state the engine keeps, such as the entries that clearCache removes per request class, is
 * therefore shared by all callers of the singleton.
 */
public class WebService {
	/**
	 * Application-level context taken from whichever Context first reached getInstance. It is
	 * passed into every request and into UserInfoManager.getInstance for the auth checks.
	 */
	private VizaarApplication application;
	/**
	 * Built once in the constructor from the application and passed to every request. The two
	 * anonymous overlay requests also call it directly, through updateOverlay and
	 * getDisplayOverlay.
	 */
	private RESTClient client;
	/**
	 * Receives each request through addRequest, addDownloadRequest or getRequestResult. getEngine
	 * hands this same object to outside callers, so they see the same queues and cache.
	 */
	private WebServiceEngine engine;

	/**
	 * Private, so instances come only from getInstance. The cast needs getApplicationContext() to
	 * return a VizaarApplication; an application of any other class fails here with a
	 * ClassCastException.
	 */
	private WebService(Context ctx) {
		// The application context, not ctx itself, is kept, so the Context handed in (for example
		// an Activity) is not stored by this object.
		this.application = (VizaarApplication) ctx.getApplicationContext();
		this.client = new RESTClient(this.application);
		this.engine = new WebServiceEngine();
	}

	/**
	 * Created lazily on the first getInstance call and never reset or replaced anywhere in this
	 * class, so one instance serves the whole process.
	 */
	private static WebService instance = null;

	/**
	 * Synchronized so that two threads racing on the first call cannot build two instances with
	 * separate engines. Only the first call's Context is used; on every later call ctx is ignored
	 * and the existing instance comes back unchanged.
	 */
	public static synchronized WebService getInstance(Context ctx) {
		if (instance == null) {
			instance = new WebService(ctx);
		}
		return instance;
	}

	/**
	 * Returns the engine the request methods queue into, not a copy, so direct use by a caller
	 * shares its queue and cache state with this class.
	 */
	public WebServiceEngine getEngine() {
		return this.engine;
	}

	/*for shopping banner*/
	public void getShoppingBanners(
			final String code,
			DataRequestCallback<List<ShoppingBanner>> callback
	) {
		// UserInfoManager is looked up from the stored application on every call, so the auth
		// check reflects the state at the moment of the call.
		final UserInfoManager user = UserInfoManager.getInstance(application);

		// When hasAuth() is false no request is built, so the callback is never handed to
		// anything. The caller then gets no success and no error, and must not wait on it. The
		// code is passed as the banner argument of GetShoppingListsRequest.
		if (user.hasAuth()) {
			GetShoppingListsRequest request = new GetShoppingListsRequest(application, client, code, callback);
			request.setBypassCache(true);
			engine.addRequest(request);
		}
	}

	public void updateOverlay(
			final OverlayInsertion overlayInsertion,
			DataRequestCallback<JSONObject> callback
	) {
		// Built inline as an anonymous AbstractRequest. The base class supplies authUserId,
		// authAccessToken and convertResult; this subclass adds only the client call and the JSON
		// parsing.
		final AbstractRequest<JSONObject> request = new AbstractRequest<JSONObject>(application, client, callback) {
			@Override
			public JSONObject doRequest() {
				// Unlike getOverlays, this method makes no hasAuth() check before queueing. The
				// user id and token sent are whatever the base request holds in its authUserId and
				// authAccessToken fields.
				final String result = client.updateOverlay(authUserId, authAccessToken, overlayInsertion);
				// convertResult from the base class turns the raw response string into the
				// JSONObject that doRequest returns.
				return convertResult(result);
			}

			@Override
			protected JSONObject deserializeResult(String json) throws IOException {
				// A body that is not valid JSON, such as an empty string or plain text, yields an
				// empty JSONObject instead of an error. Callers therefore cannot tell a malformed
				// reply from an empty object by the result alone. IOException is declared, but
				// nothing in this body throws it.
				try {
					return new JSONObject(json);
				} catch (JSONException e) {
					return new JSONObject();
				}
			}
		};

		// The flag is set after construction but before addRequest, so it is already in place when
		// the engine receives the request.
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getOverlays(
			DataRequestCallback<List<Overlay>> callback
	) {
		// Same per-call lookup of UserInfoManager as getShoppingBanners.
		final UserInfoManager user = UserInfoManager.getInstance(application);

		// Same guard as getShoppingBanners: with hasAuth() false nothing is queued and the
		// callback is never reached.
		if (user.hasAuth()) {
			GetOverlaysRequest request = new GetOverlaysRequest(application, client, callback);
			request.setBypassCache(true);
			engine.addRequest(request);
		}
	}

	public void shouldShowOverlay(
			final String overlayType,
			DataRequestCallback<JSONObject> callback
	) {
		// Same anonymous-request pattern as updateOverlay, but doRequest calls
		// client.getDisplayOverlay with the overlay type string. It also makes no hasAuth() check.
		final AbstractRequest<JSONObject> request = new AbstractRequest<JSONObject>(application, client, callback) {
			@Override
			public JSONObject doRequest() {
				// overlayType is passed to the client unchanged together with the base request's
				// user id and token.
				final String result = client.getDisplayOverlay(authUserId, authAccessToken, overlayType);
				return convertResult(result);
			}

			@Override
			protected JSONObject deserializeResult(String json) throws IOException {
				// Malformed or empty bodies again collapse to an empty JSONObject. A caller
				// reading a key from the result must treat a missing key as a possible failed
				// parse.
				try {
					return new JSONObject(json);
				} catch (JSONException e) {
					return new JSONObject();
				}
			}
		};

		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void overlayProperties(
			final String type,
			DataRequestCallback<OverlayProperties> callback
	) {
		// OverlayRequest receives the type string and delivers OverlayProperties. No auth guard is
		// applied here, unlike getOverlays.
		OverlayRequest request = new OverlayRequest(application, client, type, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getCategories(
			DataRequestCallback<List<Category>> callback
	) {
		// The bypass flag is set on every call. This class keeps no copy of the returned
		// categories, so each caller gets only what its own callback receives.
		GetCategoriesRequest request = new GetCategoriesRequest(application, client, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void dismissAlert(
			String alertId,
			DataRequestCallback<Void> callback
	) {
		// alertId is passed to DismissAlertRequest unchecked; a null id reaches the request as it
		// is.
		final DismissAlertRequest request = new DismissAlertRequest(application, client, alertId, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * get Items that required rating
	 */
	public void getItemsRequiringRating(String userId, DataRequestCallback<List<RatingOpportunity>> callback) {
		// userId is passed straight through. Like most read calls in this class that take no
		// caller flag, it sets bypass to true.
		final GetItemsRequiringRatingRequest request = new GetItemsRequiringRatingRequest(application, client, userId, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * email register endpoint
	 */
	public void emailRegisterV2(
			Passport passport,
			String lng,
			String deviceId,
			UpdateProfile updateProfile,
			DataRequestCallback<AuthResult> callback
	) {
		// Sends the passport, language, device id and profile data in one request. It delivers an
		// AuthResult, the same type that login and authenticate deliver, so one callback type can
		// serve all three sign-in flows.
		EmailRegisterUserRequest request = new EmailRegisterUserRequest(application, client, passport, lng, deviceId, updateProfile, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * login v2 endpoint
	 */
	public void login(
			Passport passport,
			String lng,
			String deviceId,
			DataRequestCallback<AuthResult> callback
	) {
		// Same inputs as emailRegisterV2 minus the UpdateProfile. The bypass flag is set here as
		// on the other sign-in and account calls (authenticate, registerUsername, logout,
		// resetEMPassword and the availability checks).
		EmailLoginRequest request = new EmailLoginRequest(application, client, passport, lng, deviceId, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void authenticate(
			Passport passport,
			Location location,
			String lng,
			String deviceId,
			DataRequestCallback<AuthResult> callback
	) {
		// The only sign-in call that also sends a Location. Otherwise it takes the same passport,
		// language and device id as login.
		AuthenticateRequest request = new AuthenticateRequest(application, client, passport, location, lng, deviceId, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void leaveRating(
			String userId,
			Message.Rating rating,
			DataRequestCallback<Void> callback
	) {
		// setBypassCache is not called here, so the request keeps whatever default its own class
		// gives it. The same holds for every method in this class that does not call
		// setBypassCache.
		LeaveRatingRequest request = new LeaveRatingRequest(application, client, userId, rating, callback);
		engine.addRequest(request);
	}

	public void getBiddingFlow(String collectionId, DataRequestCallback<BiddingFlow> callback) {
		// collectionId is passed through unchanged, with the bypass flag set.
		GetBiddingFlowRequest request = new GetBiddingFlowRequest(application, client, collectionId, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/*get shopping banner when logged in*/
	public void getShoppingLists(
				String banner,
				DataRequestCallback<List<ShoppingBanner>> callback
	) {
		// Same body as getShoppingBanners: both build GetShoppingListsRequest behind the same
		// hasAuth() guard. Changing one without the other makes the two entry points behave
		// differently.
		final UserInfoManager user = UserInfoManager.getInstance(application);
		if (user.hasAuth()) {
			final GetShoppingListsRequest request = new GetShoppingListsRequest(application, client, banner, callback);
			request.setBypassCache(true);
			engine.addRequest(request);
		}
	}

	/**
	 * Register username
	 */
	@Deprecated
	public void registerUsername(
			String userName,
			String userId,
			String accessToken,
			DataRequestCallback<String> callback
	) {
		// Deprecated. Unlike the other calls, it takes the user id and access token as arguments.
		// The overlay requests above instead read them from the base request's authUserId and
		// authAccessToken fields.
		RegisterUsernameRequest request = new RegisterUsernameRequest(application, client, userName, userId, accessToken, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * Get list of connected social network account
	 */
	public void getConnectedSocialNetworks(DataRequestCallback<List<ConnectedSocialNetwork>> callback) {
		// No bypass flag is set, so the request's default caching applies.
		final GetConnectedSocialNetworks request = new GetConnectedSocialNetworks(application, client, callback);
		engine.addRequest(request);
	}

	/**
	 * Get list of friends
	 */
	public void getMyFriends(
			List<String> networks,
			List<String> phoneNumbers,
			boolean usersOnly,
			Range range,
			DataRequestCallback<MyFriends> callback
	) {
		// networks, phoneNumbers, usersOnly and range all go into one MyFriendsRequest. Null lists
		// are passed on as they are.
		final MyFriendsRequest request = new MyFriendsRequest(application, client, networks, phoneNumbers, usersOnly, range, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * Get user's alerts
	 */
	public void alerts(
			Range range,
			AlertFilter filter,
			DataRequestCallback<List<AlertCategory>> callback
	) {
		// Uses the V4 alerts request. The range and AlertFilter pass through unchanged and the
		// bypass flag is set.
		final GetAlertsV4Request request = new GetAlertsV4Request(application, client, range, filter, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * Accept offer on item
	 */
	public void acceptOffer(String offerId, DataRequestCallback<Void> callback) {
		// acceptOffer sets the bypass flag, while declineOffer, cancelOffer, updateOffer and
		// newOffer leave it at the request default. Keep this split in mind when adding another
		// offer action.
		final AcceptOfferRequest request = new AcceptOfferRequest(application, client, offerId, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * Get ratings of user.
	 */
	public void getRatings(
			String userId,
			String role,
			DataRequestCallback<List<Rating>> callback
	) {
		// role is a plain string passed alongside userId. Nothing here checks it against a fixed
		// set of values.
		final GetRatingsRequest request = new GetRatingsRequest(application, client, userId, role, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * Get wish list
	 */
	public void wishList(Range range, DataRequestCallback<List<ItemMeta>> callback) {
		// The range passes through unchanged; the wish list arrives as ItemMeta entries with the
		// bypass flag set.
		final GetWishListRequest request = new GetWishListRequest(application, client, range, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/*
	 * Decline offer
	 */
	public void declineOffer(
			String offerId,
			DataRequestCallback<Void> callback
	) {
		// Queued with the request's default caching, as is cancelOffer below.
		final DeclineOfferRequest request = new DeclineOfferRequest(application, client, offerId, callback);
		engine.addRequest(request);
	}

	public void cancelOffer(
			String offerId,
			DataRequestCallback<Void> callback
	) {
		final CancelOfferRequest request = new CancelOfferRequest(application, client, offerId, callback);
		engine.addRequest(request);
	}

	/*
	 * Get reset password link
     */
	public void resetEMPassword(
			String email,
			DataRequestCallback<Boolean> callback
	) {
		// The email is not validated here. The Boolean outcome comes only through the callback.
		final EMPasswordResetLinkRequest request = new EMPasswordResetLinkRequest(application, client, email, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void updateOffer(String offerId, Price newPrice, DataRequestCallback<Void> callback) {
		// newPrice is a Price object passed unchanged with the offer id.
		final UpdateOfferRequest request = new UpdateOfferRequest(application, client, offerId, newPrice, callback);
		engine.addRequest(request);
	}

	public void newOffer(String itemId, Price price, DataRequestCallback<String> callback) {
		// The callback receives a String from the request, while updateOffer and the offer state
		// calls deliver Void.
		final NewOfferRequest request = new NewOfferRequest(application, client, itemId, price, callback);
		engine.addRequest(request);
	}

	public void instantOffer(
			String itemId,
			DataRequestCallback<BiddingSummary> callback
	) {
		// Unlike newOffer, no price is passed. The callback receives a BiddingSummary.
		final InstantOfferRequest request = new InstantOfferRequest(application, client, itemId, callback);
		engine.addRequest(request);
	}

	public void createSearchAlert(ItemsFilter filter, DataRequestCallback<SearchAlert> callback) {
		// The ItemsFilter is handed over as is; the created SearchAlert comes back through the
		// callback.
		final CreateSearchAlertRequest request = new CreateSearchAlertRequest(application, client, filter, callback);
		engine.addRequest(request);
	}

	public void newChatMessage(
			String offerId,
			String message,
			DataRequestCallback<String> callback
	) {
		// Tied to an offer id rather than an item id, unlike newComment below. No bypass flag is
		// set.
		final NewChatMessageRequest request = new NewChatMessageRequest(application, client, offerId, message, callback);
		engine.addRequest(request);
	}

	public void newComment(String itemId, Message.Comment comment, DataRequestCallback<String> callback) {
		// newComment sets the bypass flag while newChatMessage does not.
		final NewCommentRequest request = new NewCommentRequest(application, client, itemId, comment, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void deleteSearchAlert(
			String searchAlertId,
			DataRequestCallback<Void> callback
	) {
		// Pairs with createSearchAlert and getSearchAlerts; all three use the request default,
		// with no bypass flag.
		final DeleteSearchAlertRequest request = new DeleteSearchAlertRequest(application, client, searchAlertId, callback);
		engine.addRequest(request);
	}

	public void getFollowers(
			boolean bypassCache,
			String userId,
			Range range,
			DataRequestCallback<List<BasicUser>> callback
	) {
		// The caller's bypassCache value goes straight to setBypassCache, so each call decides for
		// itself; getFollowing below works the same way.
		final GetFollowersRequest request = new GetFollowersRequest(application, client, userId, range, callback);
		request.setBypassCache(bypassCache);
		engine.addRequest(request);
	}

	public void getFollowing(
			boolean bypassCache,
			String userId,
			Range range,
			DataRequestCallback<List<BasicUser>> callback
	) {
		final GetFollowingRequest request = new GetFollowingRequest(application, client, userId, range, callback);
		request.setBypassCache(bypassCache);
		engine.addRequest(request);
	}

	public void setItemLikeState(
			String itemId,
			boolean share,
			boolean likeState,
			DataRequestCallback<Void> callback
	) {
		// share and likeState are separate booleans handed to the request together.
		// likeState=false with share=true is passed as it is; nothing here rejects that pairing.
		final SetItemLikeStateRequest request = new SetItemLikeStateRequest(application, client, itemId, share, likeState, callback);
		engine.addRequest(request);
	}

	public void getItemMetas(
			ItemsFilter filter,
			Range range,
			boolean clearCache,
			DataRequestCallback<ItemMetaList> callback
	) {
		// The engine's cache for GetItemMetasRequest is cleared before the new request is built
		// and queued, so those entries are already gone when the engine receives it. The request
		// itself never gets a bypass flag here.
		if (clearCache) {
			engine.clearCache(GetItemMetasRequest.class);
		}

		final GetItemMetasRequest request = new GetItemMetasRequest(application, client, filter, range, callback);
		engine.addRequest(request);
	}

	public void items(
			Search search,
			Range range,
			boolean cleanCache,
			DataRequestCallback<ItemMetaList> callback
	) {
		// Same order as getItemMetas but clears only ItemsRequest entries. Clearing one request
		// class leaves the other class's cache untouched.
		if (cleanCache) {
			engine.clearCache(ItemsRequest.class);
		}
		final ItemsRequest request = new ItemsRequest(application, client, search, range, callback);
		engine.addRequest(request);
	}

	public void getItemV3(
			String itemId,
			boolean bypassCache,
			DataRequestCallback<Item> callback
	) {
		// bypassCache goes straight to the request. The V3 item is delivered as an Item.
		final GetItemRequest request = new GetItemRequest(application, client, itemId, callback);
		request.setBypassCache(bypassCache);
		engine.addRequest(request);
	}

	public void logout(DataRequestCallback<Void> callback) {
		final LogoutRequest request = new LogoutRequest(application, client, callback);
		// Bypass flag set. This class itself drops no cached data on logout; any such clearing
		// would have to be done through getEngine().clearCache.
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void reportItem(
			String itemId,
			DataRequestCallback<Void> callback
	) {
		final ReportItemRequest request = new ReportItemRequest(application, client, itemId, callback);
		// The item id passes through unchecked and the request keeps its default caching.
		engine.addRequest(request);
	}

	/**
	 * Get search alert list
	 */
	public void getSearchAlerts(DataRequestCallback<List<SearchAlert>> callback) {
		// Unlike most list calls here, it takes no range, so paging, if any, is left to the
		// request.
		final GetSearchAlertsRequest request = new GetSearchAlertsRequest(application, client, callback);
		engine.addRequest(request);
	}

	public void setConversationReadState(String offerId, boolean readState, DataRequestCallback<Void> callback) {
		// readState true or false is sent as is, keyed by the offer id.
		final SetConversationReadStateRequest request = new SetConversationReadStateRequest(application, client, offerId, readState, callback);
		engine.addRequest(request);
	}

	public void registerDeviceForPushNotifications(String regId, boolean enable, DataRequestCallback<Void> callback) {
		// Despite its name, lastRequest is a local built per call. Nothing in this class keeps a
		// reference to it after queueing.
		final RegisterDeviceForPushNotificationsRequest lastRequest = new RegisterDeviceForPushNotificationsRequest(application, client, regId, enable, callback);
		engine.addRequest(lastRequest);
	}

	public void setItemWishListState(
			String itemId,
			boolean wishListState,
			DataRequestCallback<Void> callback
	) {
		// Write calls for item state (wish list, visibility, sold, following) all leave the bypass
		// flag at the request default.
		final SetItemWishListStateRequest request = new SetItemWishListStateRequest(application, client, itemId, wishListState, callback);
		engine.addRequest(request);
	}

	public void setItemPubliclyVisible(
			String itemId,
			boolean publiclyVisible,
			DataRequestCallback<Void> callback
	) {
		final SetItemPubliclyVisibleRequest request = new SetItemPubliclyVisibleRequest(application, client, itemId, publiclyVisible, callback);
		engine.addRequest(request);
	}

	public void setItemSoldState(
			String itemId,
			boolean state,
			DataRequestCallback<Void> callback
	) {
		final SetItemSoldStateRequest request = new SetItemSoldStateRequest(application, client, itemId, state, callback);
		engine.addRequest(request);
	}

	public void setUserFollowingState(
			String userId,
			boolean state,
			DataRequestCallback<Void> callback
	) {
		final SetUserFollowingStateRequest request = new SetUserFollowingStateRequest(application, client, userId, state, callback);
		engine.addRequest(request);
	}

	public void getSettings(boolean cleanCache, DataRequestCallback<Settings> callback) {
		// cleanCache is applied as the bypass flag, not as an engine.clearCache call like
		// getItemMetas and items make. It therefore affects only this one request.
		final GetSettingsRequest request = new GetSettingsRequest(application, client, callback);
		request.setBypassCache(cleanCache);
		engine.addRequest(request);
	}

	public void getRecommendUsers(DataRequestCallback<List<RecommendedUser>> callback) {
		// Takes no arguments beyond the callback and always sets the bypass flag.
		final GetRecommendUsersRequest request = new GetRecommendUsersRequest(application, client, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * Find Users endpoint
	 */
	public void findUsers(
			String query,
			String country,
			Range range,
			boolean cleanCache,
			DataRequestCallback<List<DetailedUser>> callback
	) {
		// cleanCache is again mapped to the bypass flag. query, country and range pass through
		// unchecked.
		final FindUsersRequest request = new FindUsersRequest(application, client, query, country, range, callback);
		request.setBypassCache(cleanCache);
		engine.addRequest(request);
	}

	public void getDetailedUser(
			String userId,
			String username,
			boolean cleanCache,
			DataRequestCallback<DetailedUser> callback
	) {
		// This overload sends both userId and username; the overload below sends only userId. Each
		// maps cleanCache to the bypass flag.
		final GetDetailedUserRequest request = new GetDetailedUserRequest(application, client, userId, username, callback);
		request.setBypassCache(cleanCache);
		engine.addRequest(request);
	}

	public void getDetailedUser(
			String userId,
			boolean cleanCache,
			DataRequestCallback<DetailedUser> callback
	) {
		final GetDetailedUserRequest request = new GetDetailedUserRequest(application, client, userId, callback);
		request.setBypassCache(cleanCache);
		engine.addRequest(request);
	}

	public void relistItem(Item item, String parentId, DataRequestCallback<String> callback) {
		// Both the item and parentId go into RelistItemRequest, and the callback receives a
		// String.
		final RelistItemRequest request = new RelistItemRequest(application, client, item, parentId, callback);
		engine.addRequest(request);
	}

	public void quickNewItem(Item item, DataRequestCallback<String> callback) {
		// Same String callback type as relistItem but without a parent id. No bypass flag is set.
		final NewQuickItemRequest request = new NewQuickItemRequest(application, client, item, callback);
		engine.addRequest(request);
	}

	public void uploadResource(
			File image,
			DataRequestCallback<String> callback
	) {
		// The File overload hands a local file to the request. The String overload below passes a
		// URL instead; both set the bypass flag and deliver a String.
		final UploadResourceRequest request = new UploadResourceRequest(application, client, image, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void uploadResource(
			String imageUrl,
			DataRequestCallback<String> callback
	) {
		final UploadResourceRequest request = new UploadResourceRequest(application, client, imageUrl, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void updateProfile(
			UpdateProfile updateProfile,
			boolean onBoard,
			DataRequestCallback<UpdateProfileResponse> callback
	) {
		// onBoard is passed along with the profile data. The callback receives an
		// UpdateProfileResponse rather than the UpdateProfile model.
		UpdateProfileRequest request = new UpdateProfileRequest(application, client, updateProfile, onBoard, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getAlertsCount(DataRequestCallback<String> callback) {
		// The count is delivered as a String, while getUnreadNotificationsCount delivers an
		// Integer, so the two counts need different parsing by callers.
		GetAlertsCountRequest request = new GetAlertsCountRequest(application, client, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void updateItem(Item updateItem, DataRequestCallback<Void> callback) {
		// Delivers Void, so any updated item must be fetched again, for example with getItemV3.
		final UpdateItemRequest request = new UpdateItemRequest(application, client, updateItem, callback);
		engine.addRequest(request);
	}

	/**
	 * Share this item
	 */
	public void shareItem(
			String itemId,
			List<ShareDestination> channels,
			DataRequestCallback<Void> callback
	) {
		// The constructor order differs from this method's parameters: the callback comes before
		// channels and itemId. Edits must keep that order.
		final ShareItemRequest request = new ShareItemRequest(application, client, callback, channels, itemId);
		engine.addRequest(request);
	}

	/**
	 * Get user facebook account data
	 */
	public void getFacebookAccounts(DataRequestCallback<List<FacebookAccount>> callback) {
		// The Facebook account and group lookups both use the request default caching.
		final GetFacebookAccountsRequest request = new GetFacebookAccountsRequest(application, client, callback);
		engine.addRequest(request);
	}

	/**
	 * Get unread notifications count
	 */
	public void getUnreadNotificationsCount(DataRequestCallback<Integer> callback) {
		// No bypass flag is set, so repeated calls may resolve the same way the request class
		// decides.
		final GetUnreadNotificationCountRequest request = new GetUnreadNotificationCountRequest(application, client, callback);
		engine.addRequest(request);
	}

	/**
	 * Get offers made
	 */
	public void getOffersMade(Range range, Message.OfferState state, DataRequestCallback<List<BiddingSummary>> callback) {
		// GetOffersMadeRequest takes state before client, unlike most constructors here, which
		// take application and client first.
		final GetOffersMadeRequest request = new GetOffersMadeRequest(application, state, client, range, callback);
		engine.addRequest(request);
	}

	public void getOffersReceived(String itemId, Message.OfferState state, Range range, DataRequestCallback<List<BiddingSummary>> callback) {
		// The itemId narrows the received offers, and the state and range pass through; the order
		// here is itemId, state, range, which differs from getOffersMade.
		final GetOffersReceivedRequest request = new GetOffersReceivedRequest(application, client, itemId, state, range, callback);
		engine.addRequest(request);
	}

	public void getSellingSummary(SellingSummaryFilter filter, Range range, DataRequestCallback<List<SellerItemSummary>> callback) {
		// The filter and range pass through unchanged with the default caching.
		final GetSellingSummaryRequest request = new GetSellingSummaryRequest(application, client, filter, range, callback);
		engine.addRequest(request);
	}

	public void getMyMarketplaces(DataRequestCallback<List<Marketplace>> callback) {
		final GetMyMarketplaces request = new GetMyMarketplaces(application, client, callback);
		// Both marketplace list calls set the bypass flag. getMarketplaces additionally passes a
		// country string.
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getMarketplaces(String country, DataRequestCallback<List<Marketplace>> callback) {
		final GetMarketplaces request = new GetMarketplaces(application, client, country, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * Create request for new marketplace
	 */
	public void createRequestForNewMarketplace(String name, String email, DataRequestCallback<Void> callback) {
		// Marketplace create, join and leave calls all set the bypass flag.
		final CreateRequestForNewMarketplace request = new CreateRequestForNewMarketplace(application, client, name, email, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * Join marketplace service
	 */
	public void joinMarketplace(String marketplaceId, String email, String sharedSecret, String referrer, DataRequestCallback<String> callback) {
		// All four strings pass through unchecked, and the callback receives a String.
		final JoinMarketplace request = new JoinMarketplace(application, client, marketplaceId, email, sharedSecret, referrer, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * Leave marketplace service
	 */
	public void leaveMarketplace(String marketplaceId, DataRequestCallback<Void> callback) {
		LeaveMarketplace request = new LeaveMarketplace(application, client, marketplaceId, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void shareGeneric(String message, String link, String image, List<String> networks, DataRequestCallback<Void> callback) {
		// image is a String here, unlike uploadResource's File overload. networks is passed as it
		// is.
		final ShareGenericRequest request = new ShareGenericRequest(application, client, message, link, image, networks, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * Set notification state for the given delivery type
	 */
	public void setNotificationState(List<String> notificationIds, String deliveryType, boolean newState, DataRequestCallback<Void> callback) {
		// One deliveryType and one newState are applied to the whole notificationIds list in a
		// single request.
		final SetNotificationStateRequest request = new SetNotificationStateRequest(application, client, notificationIds, deliveryType, newState, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/**
	 * Set notification status
	 */
	public void setNotificationStatus(Notification notification, DataRequestCallback<Void> callback) {
		// The only method here that explicitly sets the flag to false. NotificationStatusRequest
		// also takes the notification before application and client.
		final NotificationStatusRequest request = new NotificationStatusRequest(notification, application, client, callback);
		request.setBypassCache(false);
		engine.addRequest(request);
	}

	/*
		get user facebook group data
	 */
	public void getFacebookGroups(DataRequestCallback<List<FacebookGroup>> callback) {
		final GetFacebookGroupsRequest request = new GetFacebookGroupsRequest(application, client, callback);
		engine.addRequest(request);
	}

	/*
	 get Address data
	 */
	public void getAddress(String addressID, DataRequestCallback<Address> callback) {
		// The address reads and writes leave the bypass flag at its default, while createOrder and
		// updateOrder further down set it.
		final GetAddressRequest request = new GetAddressRequest(application, client, addressID, callback);
		engine.addRequest(request);
	}

	/*
	get Addresses data
	 */
	public void getAddresses(Range range, AddressFilter filter, DataRequestCallback<List<Address>> callback) {
		final GetAddressesRequest request = new GetAddressesRequest(application, client, range, filter, callback);
		engine.addRequest(request);
	}

	/*
	create Address data
	 */
	public void createAddress(Address address, DataRequestCallback<String> callback) {
		final CreateAddressRequest request = new CreateAddressRequest(application, client, address, callback);
		// The callback receives a String, the same type updateAddress delivers.
		engine.addRequest(request);
	}

	/*
	update Address data
	 */
	public void updateAddress(Address address, DataRequestCallback<String> callback) {
		final UpdateAddressRequest request = new UpdateAddressRequest(application, client, address, callback);
		engine.addRequest(request);
	}

	public void searchStats(DataRequestCallback<CompoundStatsEntry> callback) {
		final SearchStatsRequest request = new SearchStatsRequest(application, client, callback);
		// No arguments beyond the callback and default caching, as with peoples below.
		engine.addRequest(request);
	}

	public void peoples(DataRequestCallback<ArrayList<Person>> callback) {
		// Declared with ArrayList rather than List, so callers must supply a callback typed to
		// ArrayList<Person>.
		final PeopleRequest request = new PeopleRequest(application, client, callback);
		engine.addRequest(request);
	}

	/*
	get order detail data
	 */
	public void getOrder(
			String orderID,
			String orderNumber,
			DataRequestCallback<Order> callback
	) {
		// orderID and orderNumber are both passed; either may be null here, since nothing checks
		// them.
		final GetOrderRequest request = new GetOrderRequest(application, client, orderID, orderNumber, callback);
		engine.addRequest(request);
	}

	/*get Orders data */
	public void getOrders(
			Range range,
			OrderFilter filter,
			DataRequestCallback<List<Order>> callback
	) {
		// Order list reads, like single-order reads, use the request default caching.
		final GetOrdersRequest request = new GetOrdersRequest(application, client, range, filter, callback);
		engine.addRequest(request);
	}

	/* place the order for buyer */
	public void createOrder(
			OrderInsertion orderInsertion,
			DataRequestCallback<Order> callback
	) {
		final CreateOrderRequest request = new CreateOrderRequest(application, client, orderInsertion, callback);
		// Order creation and update and the balance read set the bypass flag.
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/* update the order for buyer */
	public void updateOrder(
			String orderID,
			String addressID,
			DataRequestCallback<Void> callback
	) {
		// Only an address id is changed through this call, and the callback receives Void.
		final UpdateOrderRequest request = new UpdateOrderRequest(application, client, orderID, addressID, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	/* get account balance data */
	public void getAccountBalance(DataRequestCallback<AccountBalance> callback) {
		final GetAccountBalanceRequest request = new GetAccountBalanceRequest(application, client, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getSimilarItems(String itemId, Range range, DataRequestCallback<ItemMetaList> callback) {
		// Delivers an ItemMetaList, the same type as getItemMetas and items, but nothing here
		// clears any cache first.
		final SimilarItemsRequest request = new SimilarItemsRequest(application, client, itemId, range, callback);
		engine.addRequest(request);
	}

	public List<BasicUser> getAutocompleteUsernameAsync(
			String username
	) {
		// Uses engine.getRequestResult instead of addRequest, so the result is the return value
		// and the caller waits on the engine. No callback is involved.
		final GetAutocompleteUsernameAsyncRequest request = new GetAutocompleteUsernameAsyncRequest(application, client, username);
		request.setBypassCache(true);
		// Stays null if getRequestResult throws; the exception is only printed. A null return
		// therefore means either a failure or a null result.
		List<BasicUser> result = null;
		try {
			result = engine.getRequestResult(request);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public List<String> getAutocompleteHashtagAsync(String hashtag) {
		List<String> result = null;
		// trim() throws a NullPointerException for a null hashtag. Blank input such as "  " trims
		// to "", TextUtils.isEmpty is true, and null returns without a request. Otherwise the
		// untrimmed text is sent.
		if (!TextUtils.isEmpty(hashtag.trim())) {
			final GetAutocompleteHashtagsAsyncRequest request = new GetAutocompleteHashtagsAsyncRequest(application, client, hashtag);
			request.setBypassCache(true);
			try {
				// Any exception is printed and swallowed, leaving result null as in
				// getAutocompleteUsernameAsync.
				result = engine.getRequestResult(request);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	public void getAutocompleteHashtag(String hashtag, DataRequestCallback<List<String>> callback) {
		// Callback counterpart of getAutocompleteHashtagAsync, but without the blank check: an
		// empty or whitespace-only hashtag is still queued.
		final GetAutocompleteHashtagsRequest request = new GetAutocompleteHashtagsRequest(application, client, hashtag, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void createUtmAnalytics(UtmAnalytics utmAnalytics, DataRequestCallback<Boolean> callback) {
		final CreateUtmAnalyticsRequest request = new CreateUtmAnalyticsRequest(application, client, utmAnalytics, callback);
		// The Boolean outcome comes only through the callback, and default caching applies.
		engine.addRequest(request);
	}

	public void getAppVersion(DataRequestCallback<AppVersion> callback) {
		final GetAppVersionRequest request = new GetAppVersionRequest(application, client, callback);
		// Takes only the callback and sets no bypass flag.
		engine.addRequest(request);
	}

	/**
	 * Set order state
     */
	public void setOrderState(
			String state,
			String orderID,
			Payment payment,
			DataRequestCallback<Order> callback
	) {
		// payment may be null; the three-argument overload below passes exactly that. No bypass
		// flag is set.
		SetOrderStateRequest request = new SetOrderStateRequest(application, client, state, orderID, payment, callback);
		engine.addRequest(request);
	}

	public void setOrderState(
			String state,
			String orderID,
			DataRequestCallback<Order> callback
	) {
		// Delegates with a null Payment, so both overloads end in the same SetOrderStateRequest
		// path.
		setOrderState(state, orderID, null, callback);
	}

	public void setOrderShipped(
			String orderID,
			String trackingCode,
			String courierName,
			DataRequestCallback<Order> callback
	) {
		// The tracking code and courier name are sent with the order id. The updated Order comes
		// back through the callback.
		OrderShippedRequest request = new OrderShippedRequest(application, client, orderID, trackingCode, courierName, callback);
		engine.addRequest(request);
	}

	public void getPaypalAccountDetails(DataRequestCallback<String> callback) {
		// The PayPal account details arrive as a String, unlike the typed PaypalPaymentProfile
		// below.
		final GetPaypalAccountDetailsRequest request = new GetPaypalAccountDetailsRequest(application, client, callback);
		engine.addRequest(request);
	}

	/**
	 * Get paypal information from endpoint.
	 */
	public void getPaypalPaymentProfile(
			DataRequestCallback<PaypalPaymentProfile> callback
	) {
		final GetPaypalPaymentProfileRequest request = new GetPaypalPaymentProfileRequest(application, client, callback);
		engine.addRequest(request);
	}

	/**
	 * Get bank information from endpoint.
	 */
	public void getBankPaymentProfile(
			DataRequestCallback<BankPaymentProfile> callback
	) {
		final GetBankPaymentProfileRequest request = new GetBankPaymentProfileRequest(application, client, callback);
		engine.addRequest(request);
	}

	/**
	 * Create paypal profile
	 */
	public void createPaypalPaymentProfile(
			PaypalPaymentProfile paypalPaymentProfile,
			DataRequestCallback<Void> callback
	) {
		// Payment-profile reads and creates leave the bypass flag at its default.
		final CreatePaypalPaymentProfileRequest lastRequest = new CreatePaypalPaymentProfileRequest(application, client, paypalPaymentProfile, callback);
		engine.addRequest(lastRequest);
	}

	/**
	 * Create bank profile
	 */
	public void createBankPaymentProfile(
			BankPaymentProfile bankPaymentProfile,
			DataRequestCallback<Void> callback
	) {
		final CreateBankPaymentProfileRequest lastRequest = new CreateBankPaymentProfileRequest(application, client, bankPaymentProfile, callback);
		engine.addRequest(lastRequest);
	}

	/**
	 * Set order paid
	 */
	public void setOrderPaid(
			OrderPaidParameters orderPaidParameters,
			DataRequestCallback<Void> callback
	) {
		final SetOrderPaidRequest request = new SetOrderPaidRequest(application, client, orderPaidParameters, callback);
		// setOrderPaid sets the bypass flag, while the payment-profile calls above do not.
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void createPayout(
			BigDecimal amount,
			String currency,
			String mode,
			String icNumber,
			DataRequestCallback<Payout> callback
	) {
		// The BigDecimal amount is passed as it is, with currency, mode and icNumber. Every payout
		// call sets the bypass flag.
		CreatePayoutRequest request = new CreatePayoutRequest(application, client, amount, currency, mode, icNumber, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void updatePayout(
			String payoutID,
			String state,
			DataRequestCallback<Void> callback
	) {
		// state is a plain string sent with the payout id. Nothing here checks it.
		UpdatePayoutRequest request = new UpdatePayoutRequest(application, client, payoutID, state, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getPayout(
			String payoutID,
			DataRequestCallback<Payout> callback
	) {
		GetPayoutRequest request = new GetPayoutRequest(application, client, payoutID, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getPayouts(DataRequestCallback<List<Payout>> callback) {
		GetPayoutsRequest request = new GetPayoutsRequest(application, client, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getOrderConvertedTotalRequest(
			String orderID,
			String targetCurrency,
			DataRequestCallback<Price> callback
	) {
		// orderID and targetCurrency go into GetOrderConvertedTotalRequest, and the callback
		// receives a Price.
		GetOrderConvertedTotalRequest request = new GetOrderConvertedTotalRequest(application, client, orderID, targetCurrency, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getLikedItems(String userId, Range range, List<String> countryList, DataRequestCallback<ItemMetaList> callback) {
		// countryList passes through unchanged along with userId and range, with the bypass flag
		// set.
		GetLikedItemsRequest request = new GetLikedItemsRequest(application, client, userId, range, countryList, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getMolpayAccountDetails(DataRequestCallback<MolpayAccountDetails> callback) {
		final GetMolpayAccountDetailsRequest request = new GetMolpayAccountDetailsRequest(application, client, callback);
		// Same pattern as the other account detail reads, with default caching.
		engine.addRequest(request);
	}

	public void getCountries(DataRequestCallback<List<Country>> callback) {
		// The country, region and city lookups all set the bypass flag.
		GetCountriesRequest request = new GetCountriesRequest(application, client, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getRegionsCities(String country, DataRequestCallback<CountryRegionsCities> callback) {
		GetRegionsCitiesRequest request = new GetRegionsCitiesRequest(application, client, country, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getCities(String country, String region, DataRequestCallback<List<String>> callback) {
		// Both country and region are required by the request constructor; nothing here checks for
		// null.
		GetCitiesRequest request = new GetCitiesRequest(application, client, country, region, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void checkUsernameAvailability(String username, Auth auth, DataRequestCallback<Boolean> callback) {
		// Auth is passed explicitly, unlike most requests here. The bypass flag is set, as in
		// checkEmailAvailability.
		CheckUsernameAvailabilityRequest request = new CheckUsernameAvailabilityRequest(application, client, username, auth, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getMyProfile(DataRequestCallback<MyProfileResult> callback) {
		// Default caching; the profile arrives as a MyProfileResult.
		GetMyProfileRequest request = new GetMyProfileRequest(application, client, callback);
		engine.addRequest(request);
	}

	public void getBrands(String keyword, Range range, DataRequestCallback<List<Brand>> callback) {
		// The keyword and range pass through unchanged; the brand and size calls all use default
		// caching.
		GetBrandsRequest lastRequest = new GetBrandsRequest(application, client, keyword, range, callback);
		engine.addRequest(lastRequest);
	}

	public void createBrand(Brand brand, DataRequestCallback<Void> callback) {
		CreateBrandRequest lastRequest = new CreateBrandRequest(application, client, brand, callback);
		engine.addRequest(lastRequest);
	}

	public void getSizes(String subcategory, DataRequestCallback<SizesWrapper> callback) {
		GetSizesRequest lastRequest = new GetSizesRequest(application, client, subcategory, callback);
		engine.addRequest(lastRequest);
	}

	public void getCBFileMeta(String filename, DataRequestCallback<CloudBoxFileMeta> callback) {
		// Queued with addDownloadRequest instead of addRequest, so it takes the engine's download
		// path. The request takes the filename first, before application and client.
		GetCloudBoxFileMetaRequest request = new GetCloudBoxFileMetaRequest(filename, application, client, callback);
		engine.addDownloadRequest(request);
	}

	public void getCBFileContent(String url, DataRequestCallback<String> callback) {
		// Same download path as getCBFileMeta; the url is the first constructor argument, and the
		// file content arrives as a String.
		GetCloudBoxFileRequest request = new GetCloudBoxFileRequest(url, application, client, callback);
		engine.addDownloadRequest(request);
	}

	public void checkEmailAvailability(String email, DataRequestCallback<Boolean> callback) {
		// The Boolean outcome arrives through the callback with the bypass flag set.
		CheckEmailAvailabilityRequest request = new CheckEmailAvailabilityRequest(application, client, email, callback);
		request.setBypassCache(true);
		engine.addRequest(request);
	}

	public void getComments(String itemId, Range range, DataRequestCallback<List<Message.Comment>> callback) {
		// No bypass flag is set, and the comments come back as Message.Comment entries for the
		// given range.
		GetCommentsRequest request = new GetCommentsRequest(application, client, itemId, range, callback);
		engine.addRequest(request);
	}
}
