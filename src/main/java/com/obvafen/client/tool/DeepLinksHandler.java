/*
 * Turns an incoming deep-link string into navigation inside the app. handleLink rewrites the link
 * into a form java.net.URL accepts and splits its query into a decoded key-value map with
 * splitQuery. It then picks a goto method by comparing the URL host with host string resources;
 * links on the web host are routed by their path segments instead. The goto methods start
 * activities or swap fragments on the calling BaseActivity, and search and discover screens get an
 * ItemsFilter built from the query by getCustomFilter. All of them use the shared baseActivity
 * field, which handleLink sets before routing and clears afterwards, so they only work during
 * handling or inside a callback that restores it. Unknown hosts and thrown exceptions are reported
 * through an analytics event and an error toast.
 */
package com.obvafen.client.tool;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.activity.CarousellActivity;
import com.obvafen.client.activity.FollowersActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.ManageNetworksActivity;
import com.obvafen.client.activity.NewSearchActivity;
import com.obvafen.client.activity.NotificationsSettingsActivity;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.activity.bidding.MyOrdersActivity;
import com.obvafen.client.activity.login.IntroductionActivity;
import com.obvafen.client.activity.sell.QuickSellActivity;
import com.obvafen.client.activity.social.FindFriendsActivity;
import com.obvafen.client.fragment.feedback.FeedbackFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.FloatRange;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.Location;
import com.obvafen.client.model.NumberRange;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.PriceRange;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.model.v2.UtmAnalytics;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.event.AppEventManager;
import com.zenvavo.common.util.Logger;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeepLinksHandler {

    public static final String STRING_HOST = "page";

    /**
     * Query parameter names for the user, item, bidding and network links. Keys are matched
     * exactly as splitQuery decodes them, so the case must match.
     */
    public static final String QUERY_ID = "id";
    public static final String QUERY_NAME = "name";
    public static final String QUERY_REVIEW_ID = "reviewID";
    public static final String QUERY_NETWORK = "network";
    public static final String QUERY_USER_NAME = "username";

    /**
     * Query parameter names read by gotoSearch, gotoDiscover and getCustomFilter to build an item
     * search filter or pick a search tab.
     */
    public static final String QUERY_SEARCH = "search";
    public static final String QUERY_LAT = "lat";
    public static final String QUERY_LNG = "lng";
    public static final String QUERY_HUMAN_ID = "humanId";
    public static final String QUERY_SEARCH_TYPE = "type";
    public static final String QUERY_CATEGORY = "category";
    public static final String QUERY_SUBCATEGORY = "subcategory";
    public static final String QUERY_HASHTAG = "hashtag";
    public static final String QUERY_CONDITION = "condition";
    public static final String QUERY_MARKETPLACE = "marketplace";
    public static final String QUERY_CURRENCY = "currency";
    public static final String QUERY_AMOUNT_MIN = "amount_min";
    public static final String QUERY_AMOUNT_MAX = "amount_max";
    public static final String QUERY_BRAND = "brand";
    public static final String QUERY_CREATED_SINCE = "createdSince";
    public static final String QUERY_CREATED_BEFORE = "createdBefore";
    public static final String QUERY_MIN_LIKES = "likesMin";
    public static final String QUERY_MAX_LIKES = "likesMax";
    public static final String QUERY_MAX_DISCOUNT = "discountMax";
    public static final String QUERY_MIN_DISCOUNT = "discountMin";
    public static final String QUERY_MIN_ACCEPTED_OFFERS = "acceptedOffersMin";
    public static final String QUERY_MAX_ACCEPTED_OFFERS = "acceptedOffersMax";
    public static final String QUERY_INSTA_BUY = "instaBuyEnabled";
    public static final String QUERY_MIN_OFFERS = "offersMin";
    public static final String QUERY_MAX_OFFERS = "offersMax";
    public static final String QUERY_VIEW = "view";
    public static final String QUERY_SEEN_BY_ADMIN = "seenByAdmin";
    public static final String QUERY_SORTED_BY = "sortBy";
    public static final String QUERY_SORT = "sort";

    /**
     * Values of the type parameter. gotoSearch only compares against SEARCH_TYPE_USER; any other
     * value, including item, opens the items tab.
     */
    public static final String SEARCH_TYPE_ITEM = "item";
    public static final String SEARCH_TYPE_USER = "user";

    /**
     * Values of the view parameter. gotoUser matches the first group case-insensitively and falls
     * back to profile when view is absent. gotoItem and gotoBidding forward the raw view string
     * unchecked to the screen they open.
     */
    public static final String VIEW_TYPE_SETTINGS = "settings";
    public static final String VIEW_TYPE_SELLING = "selling";
    public static final String VIEW_TYPE_COMMENTS = "comments";
    public static final String VIEW_TYPE_FOLLOWING = "following";
    public static final String VIEW_TYPE_FEEDBACK = "feedback";
    public static final String VIEW_TYPE_FOLLOWERS = "followers";
    public static final String VIEW_TYPE_WISH_LIST = "wishlist";
    public static final String VIEW_TYPE_LIKES = "likes";
    public static final String VIEW_TYPE_SENT_OFFERS = "sent_offers";
    public static final String VIEW_TYPE_RECEIVED_OFFERS = "received_offers";
    public static final String VIEW_TYPE_PROFILE = "profile";
    public static final String VIEW_TYPE_LEAVE_REVIEW = "leave_review";
    public static final String VIEW_TYPE_EDIT_ITEM = "edit_item";

    public static final String DISCOVER_SORT_NEARBY = "nearby";
    public static final String DISCOVER_SORT_POPULAR = "popular";
    public static final String DISCOVER_SORT_RECENT = "recent";
    public static final String DISCOVER_SORT_FOLLOWING = "following";

    public static final String URL_PREFIX = "marketplace.example/mobile";

    public static final String UTM_COUNTRY = "utm_country";
    public static final String UTM_SOURCE = "utm_source";
    public static final String UTM_CAMPAIGN = "utm_campaign";
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_CHANNEL = "utm_channel";
    public static final String UTM_CONTENT = "utm_content";
    public static final String UTM_URL = "utm_url";
    public static final String UTM_EMAIL = "utm_email";

    /**
     * Keys whose presence makes gotoSearch open the items tab when a search link has a null type.
     * Order does not matter, because the loop only asks whether any of them has a value.
     */
    public static final List<String> ITEM_SEARCH_TAGS = Arrays.asList(QUERY_CATEGORY, QUERY_HASHTAG,
            QUERY_CONDITION, QUERY_MARKETPLACE, QUERY_CURRENCY, QUERY_BRAND, QUERY_CONDITION, QUERY_CURRENCY,
            QUERY_AMOUNT_MIN, QUERY_AMOUNT_MAX, QUERY_CREATED_SINCE, QUERY_CREATED_BEFORE, QUERY_MIN_LIKES,
            QUERY_MAX_LIKES, QUERY_MAX_DISCOUNT, QUERY_MIN_DISCOUNT, QUERY_MAX_ACCEPTED_OFFERS, QUERY_MIN_ACCEPTED_OFFERS,
            QUERY_INSTA_BUY);

    /**
     * Lazily created shared instance; every caller of getInstance gets the same object and so
     * shares the baseActivity field.
     */
    private static DeepLinksHandler deepLinkingParser;

    /**
     * Activity used by every navigation method for context, startActivity and changeFragment. It
     * is non-null only while handleLink runs or while a category-loading callback restores it, so
     * navigation methods called at other times would fail.
     */
    private BaseActivity baseActivity;

    public static DeepLinksHandler getInstance() {
        if (deepLinkingParser == null) {
            deepLinkingParser = new DeepLinksHandler();
        }
        return deepLinkingParser;
    }

    private DeepLinksHandler() {

    }

    /**
     * Entry point: routes one link string for the given activity. An empty url or a null activity
     * is ignored without a toast or an event.
     */
    public void handleLink(String url, final BaseActivity baseActivity) {
        if (!TextUtils.isEmpty(url) && baseActivity != null) {
            // The shared instance holds this activity while the link is handled, and every goto
            // method and the toast use it.
            this.baseActivity = baseActivity;
            // A user without auth is sent to the introduction screen and the current activity is
            // finished; the link itself is dropped and not replayed after login.
            if (!UserInfoManager.getInstance(this.baseActivity).hasAuth()) {
                this.baseActivity.startActivity(IntroductionActivity.getIntroductionIntent(this.baseActivity, true));
                this.baseActivity.finish();
            } else {
                try {
                    // The Java literal matches the text with escaped slashes, as found in JSON
                    // strings, and turns it into plain double slashes so the scheme separator is
                    // recognised.
                    url = url.replace("\\/\\/", "//");
                    url = url.replace(String.format("%s://", baseActivity.getString(R.string.SCHEME_OBVAFEN)), "https://");
                    // URL would treat a '#' as the start of the fragment and cut the query there.
                    // Encoding it as %23 keeps it in the query, and URLDecoder in splitQuery turns
                    // it back, so hashtag=#shoes arrives as the value #shoes.
                    url = url.toString().replace("#", "%23");
                    URL uri = new URL(url);
                    // For app-scheme links the host carries the route name, and it is compared
                    // exactly, case included, with the host string resources below.
                    final String host = uri.getHost();

                    Map<String, String> query_pairs = new HashMap<>();
                    query_pairs = splitQuery(uri);

                    // The checks run in order and the first matching host wins. Every branch
                    // except the web-host one uses the query map; the web branch reads the path.
                    if (equalsStringResource(host, R.string.HOST_USER)) {
                        gotoUser(query_pairs);
                    } else if (equalsStringResource(host, R.string.HOST_BIDDING)) {
                        gotoBidding(query_pairs);
                    } else if (equalsStringResource(host, R.string.HOST_ITEM)) {
                        gotoItem(query_pairs);
                    } else if (equalsStringResource(host, R.string.HOST_SEARCH)) {
                        gotoSearch(query_pairs);
                    } else if (equalsStringResource(host, R.string.HOST_DISCOVER)) {
                        gotoDiscover(query_pairs);
                    } else if (equalsStringResource(host, R.string.HOST_FIND_FRIENDS)) {
                        gotoFindFriends(query_pairs);
                    } else if (equalsStringResource(host, R.string.HOST_MANAGE_NETWORKS)) {
                        gotoManageNetworks(query_pairs);
                    } else if (equalsStringResource(host, R.string.HOST_LIST_ITEM)) {
                        goToListItem();
                    } else if (equalsStringResource(host, R.string.HTTP_HOST) || equalsStringResource(host, R.string.HTTP_WWW_HOST)) {
                        handleWebLinks(uri);
                    } else if (equalsStringResource(host, R.string.HOST_MAILTO)) {
                        goToMailClient(query_pairs);
                    } else if (equalsStringResource(host, R.string.HOST_CAROUSELL)) {
                        goToCarousell(query_pairs);
                    } else {
                        trackDeepLinkNotExisting(url);
                        showErrorToast();
                    }
                } catch (final Exception e) {
                    trackDeepLinkNotExisting(url);
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    showErrorToast();
                }
            }
            // Cleared on every path, including the unauthenticated one, so the shared instance
            // does not hold the activity after routing. Asynchronous callbacks must restore it
            // themselves, as gotoDiscover does.
            this.baseActivity = null;
        }
    }

    /**
     * Opens the carousel screen; the query parameters are not read.
     */
    private void goToCarousell(final Map<String, String> params) {
        CarousellActivity.openActivity(baseActivity, true);
    }

    /**
     * Splits the URL query on '&' and each pair on its first '=', URL-decoding key and value as
     * UTF-8. For id=5&view=likes&flag the result is {id=5, view=likes}: pairs without '=' are
     * dropped, a=b=c gives a -> b=c, and a repeated key keeps its last value. URLDecoder also
     * turns '+' into a space. A missing or empty query yields an empty map, never null, and no
     * value is ever null.
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        final String UTF_8 = "UTF-8";
        Map<String, String> query_pairs = new HashMap<>();
        String query = url.getQuery();
        if (!TextUtils.isEmpty(url.getQuery())) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                if (idx > -1) {
                    query_pairs.put(URLDecoder.decode(pair.substring(0, idx), UTF_8), URLDecoder.decode(pair.substring(idx + 1), UTF_8));
                }
            }
        }
        return query_pairs;
    }

    /**
     * Routes site links by path. Splitting on '/' gives an empty first element for the leading
     * slash, so for /a/b/c/d the array is ["", a, b, c, d] and pathParts[3] is the third real
     * segment. Each check uses contains, so the search test runs before the items and category
     * tests, and a path matching none of them does nothing without a toast.
     */
    private void handleWebLinks(final URL url) {
        final String path = url.getPath();
        final String[] pathParts = path.split("/");
        final Map<String, String> query_pairs = new HashMap<>();
        if (path.contains(baseActivity.getString(R.string.HOST_SEARCH))) {
            // The search term is the fourth real path segment. The type is set to an empty string,
            // which is not null, so gotoSearch opens the items tab.
            query_pairs.put(QUERY_SEARCH, pathParts[4]);
            query_pairs.put(QUERY_SEARCH_TYPE, "");

            gotoSearch(query_pairs);
        } else if (path.contains(baseActivity.getString(R.string.HOST_ITEMS))) {
            try {
                // A purely numeric segment is parsed and written back, so 0123 becomes 123.
                // Anything else raises NumberFormatException and falls through to the slug form.
                query_pairs.put(QUERY_ID, "" + Integer.parseInt(pathParts[3]));
            } catch (final Exception e) {
                // slug form: the id follows the last dash
                query_pairs.put(QUERY_ID, pathParts[3].substring(pathParts[3].lastIndexOf("-") + 1));
            }
            gotoItem(query_pairs);
        }else if (path.contains(baseActivity.getString(R.string.HOST_CATEGORY))) {
            // When both the fourth and fifth real segments are all, only the category slug is
            // resolved, with an empty subcategory slug, and only the category filter is passed on.
            // Otherwise result[0] and result[1] give category and subcategory.
            if (pathParts[4].equalsIgnoreCase("all") && pathParts[5].equalsIgnoreCase("all") ) {
                final String[] result = CategoryManager.getInstance(baseActivity).getCategorySubCategoryBySlug(pathParts[3], "");
                final Bundle DISCOVER_HOSTING_TAG = new Bundle();
                DISCOVER_HOSTING_TAG.putString("bundle_category_filter", result[0]);
                baseActivity.changeFragment("DISCOVER_HOSTING_TAG", DISCOVER_HOSTING_TAG);
            } else {
                final String[] result = CategoryManager.getInstance(baseActivity).getCategorySubCategoryBySlug(pathParts[3], pathParts[4]);
                final Bundle DISCOVER_HOSTING_TAG = new Bundle();
                DISCOVER_HOSTING_TAG.putString("bundle_category_filter", result[0]);
                DISCOVER_HOSTING_TAG.putString("bundle_subcategory_filter", result[1]);
                baseActivity.changeFragment("DISCOVER_HOSTING_TAG", DISCOVER_HOSTING_TAG);
            }
        }
    }

    /**
     * Opens a mail chooser addressed to the to parameter. Without a to value nothing happens.
     * Subject and body may be null, in which case null extras are put.
     */
    private void goToMailClient(final Map<String, String> params) {
        if (params != null) {
            final String to = params.get("to");
            if (!TextUtils.isEmpty(to)) {
                final String subject = params.get("subject");
                final String body = params.get("body");

                // Uri.fromParts encodes the address as the scheme-specific part, giving
                // mailto:<to> without a fragment.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
                        .fromParts("mailto", to, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                baseActivity.startActivity(Intent.createChooser(emailIntent, "Send Email with:"));
            }
        }
    }

    private void goToListItem() {
        // Started for a result, so the outcome is delivered to baseActivity's onActivityResult
        // under this request code.
        baseActivity.startActivityForResult(new Intent(baseActivity, QuickSellActivity.class), 13302);
    }

    private void goToReceivedOffers() {
        // Received and sent offers open the same orders screen and differ only in the number
        // passed to openMyOrders.
        MyOrdersActivity.openMyOrders(baseActivity, 1101);
    }

    private void gotoSentOffers() {
        MyOrdersActivity.openMyOrders(baseActivity, 1100);
    }

    private void gotoWishList() {
        baseActivity.changeFragment("MY_WISHLIST_TAG", null);
    }

    private void gotoProfile() {
        baseActivity.showSelfProfile();
    }

    /**
     * Opens network management and passes the network parameter on under the same extra key when
     * present, then records an analytics event. The event is recorded after startActivity, so it
     * is sent even though the screen opens asynchronously.
     */
    private void gotoManageNetworks(final Map<String, String> params) {
        final Intent intent = new Intent(baseActivity, ManageNetworksActivity.class);
        if (params.containsKey(QUERY_NETWORK)) {
            intent.putExtra(QUERY_NETWORK, params.get(QUERY_NETWORK));
        }
        baseActivity.startActivity(intent);
        AppEventManager.getInstance().createEvent(
                AppEvent.createEvent(R.string.analytics_event_go_manage_networks, baseActivity));
    }

    private void gotoFindFriends(final Map<String, String> params) {
        // The network value, or null when absent, is passed to the find-friends screen, followed
        // by an analytics event.
        final String facebook = params.containsKey(QUERY_NETWORK) ? params.get(QUERY_NETWORK) : null;
        FindFriendsActivity.openFindFriends(baseActivity, facebook);
        AppEventManager.getInstance().createEvent(
                AppEvent.createEvent(R.string.analytics_event_go_find_friends, baseActivity));
    }

    private void handleUtmParams(final HashMap<String, String> params) {
        final UtmAnalytics utm = new UtmAnalytics();
        if (params.containsKey(UTM_COUNTRY)) {
            utm.setCountry(params.get(UTM_COUNTRY));
        }
        if (params.containsKey(UTM_CAMPAIGN)) {
            utm.setCampaign(params.get(UTM_CAMPAIGN));
        }
        if (params.containsKey(UTM_CHANNEL)) {
            utm.setChannel(params.get(UTM_CHANNEL));
        }
        if (params.containsKey(UTM_SOURCE)) {
            utm.setSource(params.get(UTM_SOURCE));
        }
        if (params.containsKey(UTM_CONTENT)) {
            utm.setContent(params.get(UTM_CONTENT));
        }
        if (params.containsKey(UTM_MEDIUM)) {
            utm.setMedium(params.get(UTM_MEDIUM));
        }
        if (params.containsKey(UTM_URL)) {
            utm.setUrl(params.get(UTM_URL));
        }
        if (params.containsKey(UTM_EMAIL)) {
            utm.setEmail(params.get(UTM_EMAIL));
        }
        WebService.getInstance(baseActivity).createUtmAnalytics(utm, new DataRequestCallback<Boolean>() {
            @Override
            public void onWebServiceResult(final Boolean result) {
                Logger.i(this, "UTM Creation: " + result);
            }

            @Override
            public void onWebServiceException(final Exception e) {
                Logger.i(this, "UTM Creation: " + e.getMessage());
            }
        });
    }

    private void gotoAlert(final Map<String, String> params) {
        if (params.containsKey(QUERY_ID)) {
            final String alertID = params.get(QUERY_ID);
        }
    }

    /**
     * Opens the search screen only when the query has a type key; a search link without one does
     * nothing. The filter is built first and may be null if price or location numbers failed to
     * parse, in which case getCustomFilter has already shown the toast and search opens without a
     * filter.
     */
    private void gotoSearch(final Map<String, String> params) {
        final ItemsFilter customFilter = getCustomFilter(params, baseActivity);

        final Bundle NEW_SEARCH_TAG = new Bundle();
        if (params.containsKey(QUERY_SEARCH_TYPE)) {
            // splitQuery never stores null values, so this branch is reached only from a map that
            // holds the type key with a null value.
            if (params.get(QUERY_SEARCH_TYPE) == null) {
                // no explicit type: open the items tab if any item filter is present
                boolean searchItem = false;
                for (String tag: ITEM_SEARCH_TAGS) {
                    if (params.get(tag) != null) {
                        searchItem = true;
                        break;
                    }
                }
                // Tab 1 is chosen when an item filter key has a value and tab 2 otherwise; the
                // same numbering is used by the explicit-type branch below.
                NEW_SEARCH_TAG.putInt("target_tab", searchItem ? 1 : 2);
            } else {
                // Only user, matched case-insensitively, selects tab 2. type=user gives 2, while
                // type=item, an empty type or any other word gives 1.
                NEW_SEARCH_TAG.putInt("target_tab",
                        params.get(QUERY_SEARCH_TYPE).equalsIgnoreCase(SEARCH_TYPE_USER) ? 2 : 1);
            }
            // Writes the search text into the Search modifier already stored in the filter.
            // Because the Search object is shared by reference, the change is in the filter put
            // into the bundle.
            if (params.containsKey(QUERY_SEARCH) && customFilter != null && customFilter.getModifier("search") != null) {
                final Search search = (Search) customFilter.getModifier("search");
                if (!TextUtils.isEmpty(params.get(QUERY_SEARCH))) {
                    search.setString(params.get(QUERY_SEARCH));
                }
            }
            if (customFilter != null) {
                NEW_SEARCH_TAG.putSerializable("bundle_key_custom_filter", customFilter);
            }

            // A shoppingList parameter opens a named list and hides the search field.
            if (params.containsKey("shoppingList")) {
                NEW_SEARCH_TAG.putString("list_name", params.get("shoppingList"));
                NEW_SEARCH_TAG.putBoolean("hide_search", true);
            }
            if (params.containsKey("rating")) {
                try {
                    final int rating = Integer.parseInt(params.get("rating"));
                    NEW_SEARCH_TAG.putInt("rating", rating);
                } catch (NumberFormatException ex) {
                    // A rating that is not an integer, such as rating=high, falls back to 3;
                    // without the rating key nothing is put.
                    NEW_SEARCH_TAG.putInt("rating", 3);
                }
            }
            NewSearchActivity.showSearch(baseActivity, NEW_SEARCH_TAG);
        }
    }

    /**
     * With a hashtag the discover screen shows a filtered feed titled by its hashtags; otherwise
     * the category and subcategory parameters pick a category feed, or the category picker when no
     * category is given.
     */
    private void gotoDiscover(final Map<String, String> params) {
        if (params.containsKey(QUERY_HASHTAG)) {
            final ItemsFilter customFilter = getCustomFilter(params, baseActivity);
            if (customFilter != null) {
                // getCustomFilter always stores a Search under search, so this cast and lookup
                // succeed whenever the filter is non-null.
                final Search search = (Search) customFilter.getModifiers().get("search");
                final List<String> hashtags = search.getHashtags();
                final StringBuilder title = new StringBuilder();
                if (hashtags != null && hashtags.size() > 0) {
                    // Each tag is written with a leading # and a trailing space, and the last
                    // space is removed below. hashtag=shoes gives the title #shoes; two tags a and
                    // b give #a #b.
                    for (final String s : hashtags) {
                        title.append('#');
                        title.append(s);
                        title.append(' ');
                    }
                }
                if (title.length() > 0) {
                    title.deleteCharAt(title.length() - 1);
                }
                final Bundle DISCOVER_TAG = new Bundle();
                DISCOVER_TAG.putString("bundle_category_filter", params.get(QUERY_CATEGORY));
                DISCOVER_TAG.putSerializable("bundle_custom_filter", customFilter);
                DISCOVER_TAG.putString("bundle_custom_title", title.toString());
                baseActivity.changeFragment("DISCOVER_TAG", DISCOVER_TAG);
            }
        } else {
            final Bundle DISCOVER_HOSTING_TAG = new Bundle();
            if (params.containsKey("sort")) {
            }
            if (params.containsKey(QUERY_CATEGORY)) {
                final String category = params.get(QUERY_CATEGORY);
                final String subCategory = params.containsKey(QUERY_SUBCATEGORY) ? params.get(QUERY_SUBCATEGORY) : null;
                final CategoryManager categoryManager = CategoryManager.getInstance(baseActivity);
                // With no categories cached, navigation waits for the category manager to finish
                // loading. The captured activity is needed because handleLink clears the field
                // before the callback runs.
                if (categoryManager.getCategories().size() == 0) {
                    final BaseActivity activity = baseActivity;
                    // categories not loaded yet: continue once loading finishes either way
                    categoryManager.registerListener(new CategoryManager.CategoryManagerListener() {
                        @Override
                        public void onCategoryLoadFailed() {
                            // Restores the field only for this call so proceedToDiscover can use
                            // it, then clears it again. Load failure and success both continue the
                            // same way.
                            DeepLinksHandler.this.baseActivity = activity;
                            proceedToDiscover(DISCOVER_HOSTING_TAG, category, subCategory);
                            DeepLinksHandler.this.baseActivity = null;
                        }

                        @Override
                        public void onCategoryLoadComplete() {
                            DeepLinksHandler.this.baseActivity = activity;
                            proceedToDiscover(DISCOVER_HOSTING_TAG, category, subCategory);
                            DeepLinksHandler.this.baseActivity = null;
                        }
                    });
                    // Loading starts only after the listener is registered, so a completion that
                    // arrives at once is not missed.
                    categoryManager.initLoading();
                } else {
                    proceedToDiscover(DISCOVER_HOSTING_TAG, category, subCategory);
                }
            } else {
                baseActivity.changeFragment("CATEGORY_PICKER_TAG", DISCOVER_HOSTING_TAG);
            }
        }
    }

    /**
     * Adds the category, and the subcategory when given, to the shared bundle and opens the
     * hosting discover fragment.
     */
    private void proceedToDiscover(final Bundle DISCOVER_HOSTING_TAG, final String category, final String subCategory) {
        DISCOVER_HOSTING_TAG.putString("bundle_category_filter", category);
        if (subCategory != null) {
            DISCOVER_HOSTING_TAG.putString("bundle_subcategory_filter", subCategory);
        }
        baseActivity.changeFragment("DISCOVER_HOSTING_TAG", DISCOVER_HOSTING_TAG);
    }

    /**
     * The id parameter wins over humanId. A human id keeps only the text after its last dash, so
     * red-bag-99 gives 99. With neither key the error toast is shown and nothing opens.
     */
    private void gotoItem(final Map<String, String> params) {
        final Intent intent = new Intent(baseActivity, ItemDetailActivity.class);
        if (params.containsKey(QUERY_ID)) {
            intent.putExtra("bundle_item_id", params.get(QUERY_ID));
        } else if (params.containsKey(QUERY_HUMAN_ID)){
            intent.putExtra("bundle_item_id",
                    params.get(QUERY_HUMAN_ID).substring(params.get(QUERY_HUMAN_ID).lastIndexOf('-') + 1));
        } else {
            showErrorToast();
            return;
        }
        if (params.containsKey(QUERY_VIEW)) {
            intent.putExtra("bundle_view_to_open", params.get(QUERY_VIEW));
        }
        baseActivity.startActivity(intent);
    }

    /**
     * Opens the bidding flow for the id parameter, passing view in the bundle when present.
     * Without an id only the error toast is shown.
     */
    private void gotoBidding(final Map<String, String> params) {
        if (params.containsKey(QUERY_ID)) {
            final String id = params.get(QUERY_ID);
            final Bundle bundle = new Bundle();
            if (params.containsKey(QUERY_VIEW)) {
                bundle.putString("bundle_key_view", params.get(QUERY_VIEW));
            }
            BiddingFlowActivity.openBiddingFlow(id, null, baseActivity, bundle);
        } else {
            showErrorToast();
        }
    }

    /**
     * Empty id or username values are treated as absent. A view value that matches none of the
     * branches does nothing and shows no toast.
     */
    private void gotoUser(final Map<String, String> params) {
        final String view = params.containsKey(QUERY_VIEW) ? params.get(QUERY_VIEW) : VIEW_TYPE_PROFILE;
        final String id = params.containsKey(QUERY_ID) && !TextUtils.isEmpty(params.get(QUERY_ID)) ? params.get(QUERY_ID) : null;
        final String name = params.containsKey(QUERY_USER_NAME) && !TextUtils.isEmpty(params.get(QUERY_USER_NAME)) ? params.get(QUERY_USER_NAME) : null;
        final String reviewID = params.containsKey(QUERY_REVIEW_ID) ? params.get(QUERY_REVIEW_ID) : null;
        // Profile, likes and selling share one call. The two Boolean flags are true for the
        // matching view and null, not false, otherwise, so view=likes passes true and null.
        if (view.equalsIgnoreCase(VIEW_TYPE_PROFILE) ||
                view.equalsIgnoreCase(VIEW_TYPE_LIKES) ||
                view.equalsIgnoreCase(VIEW_TYPE_SELLING)) {
            // the user name is only used when no id is given
            baseActivity.showUserProfile(id, id != null ? null : name,
                    view.equalsIgnoreCase(VIEW_TYPE_LIKES) ? true : null,
                    view.equalsIgnoreCase(VIEW_TYPE_SELLING) ? true : null);
        } else if (view.equalsIgnoreCase(VIEW_TYPE_SENT_OFFERS)) {
            gotoSentOffers();
        } else if (view.equalsIgnoreCase(VIEW_TYPE_RECEIVED_OFFERS)) {
            goToReceivedOffers();
        } else if (view.equalsIgnoreCase(VIEW_TYPE_WISH_LIST)) {
            gotoWishList();
        } else if (view.equalsIgnoreCase(VIEW_TYPE_FOLLOWERS)) {
            goToFollowers(id, name);
        } else if (view.equalsIgnoreCase(VIEW_TYPE_FOLLOWING)) {
            goToFollowing(id, name);
        } else if (view.equalsIgnoreCase(VIEW_TYPE_SETTINGS)) {
            goToSettings();
        } else if (view.equalsIgnoreCase(VIEW_TYPE_FEEDBACK)) {
            goToFeedback(reviewID);
        }
    }

    private void goToSettings() {
        NotificationsSettingsActivity.openNotificationsSettings(baseActivity);
    }

    /**
     * Opens the feedback fragment, passing the review id under the reviewID key only when it is
     * non-empty.
     */
    private void goToFeedback(final String reviewID) {
        final Bundle args = new Bundle();
        if (!TextUtils.isEmpty(reviewID)) {
            args.putString(QUERY_REVIEW_ID, reviewID);
        }
        baseActivity.changeFragment(FeedbackFragment.class, args);
    }

    /**
     * Following and followers open the same screen and differ only in bundle_key_type. The id and
     * name extras are added only when non-null, and gotoUser drops the name when an id is given.
     */
    private void goToFollowing(final String id, final String name) {
        final Intent intent = new Intent(baseActivity, FollowersActivity.class);
        intent.putExtra("bundle_key_type", 2);
        if (id != null) {
            intent.putExtra("bundle_key_user_id", id);
        }
        if (name != null) {
            intent.putExtra("bundle_key_user_name", name);
        }
        baseActivity.startActivity(intent);
    }

    private void goToFollowers(final String id, final String name) {
        final Intent intent = new Intent(baseActivity, FollowersActivity.class);
        intent.putExtra("bundle_key_type", 1);
        if (id != null) {
            intent.putExtra("bundle_key_user_id", id);
        }
        if (name != null) {
            intent.putExtra("bundle_key_user_name", name);
        }
        baseActivity.startActivity(intent);
    }

    /**
     * Builds an item search filter of type itemsearch whose Search modifier collects every filter
     * parameter present; a sortBy value becomes its own modifier. Only bad price or location
     * numbers abort the whole filter: they show the toast and return null. Bad like, offer,
     * accepted-offer, discount or date numbers just leave that criterion out.
     */
    private ItemsFilter getCustomFilter(final Map<String, String> params, final BaseActivity baseActivity) {
        final ItemsFilter customFilter = new ItemsFilter();
        final Search search = new Search();
        // The user's country is added to every search, whatever the link contains.
        search.addCountry(Utils.getUserCountry(DeepLinksHandler.this.baseActivity));

        final String lat = params.get(QUERY_LAT);
        final String lng = params.get(QUERY_LNG);
        final String searchString = params.get(QUERY_SEARCH);
        final String category = params.get(QUERY_CATEGORY);
        final String hashtag = params.get(QUERY_HASHTAG);
        final String condition = params.get(QUERY_CONDITION);
        final String marketplace = params.get(QUERY_MARKETPLACE);
        final String currency = params.get(QUERY_CURRENCY);
        final String amount_min = params.get(QUERY_AMOUNT_MIN);
        final String amount_max = params.get(QUERY_AMOUNT_MAX);
        final String brand = params.get(QUERY_BRAND);
        final String minLikesString = params.get(QUERY_MIN_LIKES);
        final String maxLikesString = params.get(QUERY_MAX_LIKES);
        final String minOffersString = params.get(QUERY_MIN_OFFERS);
        final String maxOffersString = params.get(QUERY_MAX_OFFERS);
        final String createdSinceString = params.get(QUERY_CREATED_SINCE);
        final String createdBeforeString = params.get(QUERY_CREATED_BEFORE);
        final String seenByAdminString = params.get(QUERY_SEEN_BY_ADMIN);
        final String sortBy = params.get(QUERY_SORTED_BY);
        final String maxDiscount = params.get(QUERY_MAX_DISCOUNT);
        final String minDiscount = params.get(QUERY_MIN_DISCOUNT);
        final String maxAcceptedOffers = params.get(QUERY_MAX_ACCEPTED_OFFERS);
        final String minAcceptedOffers = params.get(QUERY_MIN_ACCEPTED_OFFERS);
        final String instaBuy = params.get(QUERY_INSTA_BUY);
        final String subcategory = params.get(QUERY_SUBCATEGORY);

        if (!TextUtils.isEmpty(brand)) {
            search.addBrands(brand);
        }
        if (category != null && category.length() > 0) {
            search.setCategory(Arrays.asList(category));
        }
        if (hashtag != null && hashtag.length() > 0) {
            search.addHashtag(hashtag);
        }
        if (condition != null && condition.length() > 0) {
            search.setCondition(Arrays.asList(condition));
        }
        // A price range needs all three of amount_min, amount_max and currency.
        // amount_min=10&amount_max=50&currency=USD gives a USD range from 10 to 50; if any of the
        // three is missing, no price range is set.
        if (amount_min != null && amount_max != null && currency != null) {
            final PriceRange range = new PriceRange();
            BigDecimal max = BigDecimal.ZERO;
            BigDecimal min = BigDecimal.ZERO;
            try {
                max = new BigDecimal(amount_max);
                min = new BigDecimal(amount_min);
            } catch (final NumberFormatException e) {
                e.printStackTrace();
                showErrorToast();
                return null;
            }
            range.setMax(Price.obtain(currency, max));
            range.setMin(Price.obtain(currency, min));

            search.setPriceRange(range);
        }
        if (marketplace != null) {
            search.setMarketplace(Arrays.asList(marketplace));
        }
        // Location needs both lat and lng; one alone is ignored. Double.valueOf accepts forms like
        // 1e3 and NaN.
        if (lat != null && lng != null) {
            final Location location = new Location();
            double latValue;
            double lngValue;
            try {
                latValue = Double.valueOf(lat);
                lngValue = Double.valueOf(lng);
            } catch (final NumberFormatException e) {
                e.printStackTrace();
                showErrorToast();
                return null;
            }
            location.setLat(latValue);
            location.setLng(lngValue);

            search.setLocation(location);
        }
        if (!TextUtils.isEmpty(searchString)) {
            search.setString(searchString);
        }

        if (!TextUtils.isEmpty(minLikesString) || !TextUtils.isEmpty(maxLikesString)) {
            try {
                // The range is set only after both bounds parse. If one bound is given, the other
                // stays at NumberRange's default; if either fails, no likes range is set.
                final NumberRange range = new NumberRange();
                if (!TextUtils.isEmpty(minLikesString)) {
                    range.setMin(Integer.parseInt(minLikesString));
                }

                if (!TextUtils.isEmpty(maxLikesString)) {
                    range.setMax(Integer.parseInt(maxLikesString));
                }
                search.setLikesRange(range);
            } catch (final NumberFormatException e) {
            }
        }

        if (!TextUtils.isEmpty(minOffersString) || !TextUtils.isEmpty(maxOffersString)) {
            try {
                final NumberRange range = new NumberRange();
                if (!TextUtils.isEmpty(minOffersString)) {
                    range.setMin(Integer.parseInt(minOffersString));
                }

                if (!TextUtils.isEmpty(maxOffersString)) {
                    range.setMax(Integer.parseInt(maxOffersString));
                }
                search.setOffersRange(range);
            } catch (final NumberFormatException e) {
            }
        }

        if (!TextUtils.isEmpty(createdSinceString)) {
            try {
                final int createdSince = Integer.parseInt(createdSinceString);
                search.setCreatedSince(createdSince);
            } catch (final NumberFormatException e) {
            }
        }

        if (!TextUtils.isEmpty(createdBeforeString)) {
            try {
                final int createdBefore = Integer.parseInt(createdBeforeString);
                search.setCreatedBefore(createdBefore);
            } catch (final NumberFormatException e) {
            }
        }

        // Boolean.parseBoolean yields true only for true in any letter case, so yes or 1 set false
        // rather than leaving the field unset.
        if (!TextUtils.isEmpty(seenByAdminString)) {
            final boolean seenByAdmin = Boolean.parseBoolean(seenByAdminString);
            search.setSeenByAdmin(seenByAdmin);
        }

        if (!TextUtils.isEmpty(sortBy)) {
            customFilter.addModifier("sortBy", sortBy);
        }

        if (!TextUtils.isEmpty(minAcceptedOffers) || !TextUtils.isEmpty(maxAcceptedOffers)) {
            try {
                final NumberRange range = new NumberRange();
                if (!TextUtils.isEmpty(minAcceptedOffers)) {
                    range.setMin(Integer.parseInt(minAcceptedOffers));
                }

                if (!TextUtils.isEmpty(maxAcceptedOffers)) {
                    range.setMax(Integer.parseInt(maxAcceptedOffers));
                }
                search.setAcceptedOffersCount(range);
            } catch (final NumberFormatException e) {
            }
        }

        if (!TextUtils.isEmpty(minDiscount) || !TextUtils.isEmpty(maxDiscount)) {
            try {
                final FloatRange range = new FloatRange();
                if (!TextUtils.isEmpty(minDiscount)) {
                    range.setMin(Float.parseFloat(minDiscount));
                }

                if (!TextUtils.isEmpty(maxDiscount)) {
                    range.setMax(Float.parseFloat(maxDiscount));
                }
                search.setDiscount(range);
            } catch (final NumberFormatException e) {
            }
        }

        final CategoryManager categoryManager = CategoryManager.getInstance(baseActivity);
        // A subcategory is added only when the category exists in the cached categories and
        // contains that subcategory. Before categories are loaded this check fails and the
        // subcategory is silently dropped.
        if (!TextUtils.isEmpty(subcategory) &&
                !TextUtils.isEmpty(category) &&
                categoryManager.getRawCategoryByKey(category) != null &&
                categoryManager.getRawCategoryByKey(category).getSubcategoryBy(subcategory) != null
                ) {
            final List<String> subcategories = new LinkedList<>();
            subcategories.add(subcategory);
            search.setSubcategories(subcategories);
        }

        // Uses the same parseBoolean rule as seenByAdmin: only true in any case enables it, and
        // any other non-empty value sets it to false.
        if (!TextUtils.isEmpty(instaBuy)) {
            search.setInstaBuy(Boolean.parseBoolean(instaBuy));
        }

        // Stored under search, which gotoSearch and gotoDiscover read back and cast to Search.
        customFilter.setType("itemsearch");
        customFilter.addModifier("search", search);

        return customFilter;
    }

    /**
     * Compares the host with a string resource exactly, case included. It returns false when no
     * activity is set, so routing matches nothing outside handleLink.
     */
    private boolean equalsStringResource(final String string, final int resId) {
        return baseActivity != null && baseActivity.getString(resId).equals(string);
    }

    /**
     * Needs baseActivity to be set; it is called only from code that runs while the field holds
     * the handling activity.
     */
    private void showErrorToast() {
        Toast.makeText(baseActivity, R.string.deeplinking_wrong_url, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends an analytics event with the deep-link category and not-existing action, carrying the
     * url as handleLink had rewritten it by that point, with the scheme replaced and '#' encoded.
     */
    private void trackDeepLinkNotExisting(final String deepLink) {
        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(
                R.string.analytics_category_deep_link,
                R.string.analytics_action_deep_link_not_existing,
                deepLink, baseActivity));
    }

}
