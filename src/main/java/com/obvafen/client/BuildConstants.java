package com.obvafen.client;

import com.obvafen.client.model.LeftMenuItem;
import com.paypal.android.sdk.payments.PayPalConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Build-wide settings. The backend address is read from the system property
 * "obvafen.server.url" and defaults to a server on this machine; the API, the upload
 * resources and the cloudbox files are all served from that one base URL.
 */
public final class BuildConstants {

    public static final String SERVER_URL_PROPERTY = "obvafen.server.url";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";

    public static final Collection<String> FACEBOOK_PERMISSIONS = Arrays.asList("public_profile", "email", "user_friends");

    // Placeholders: the push, Tapstream and Appsee accounts are not part of this build.
    public static final String GCM_SENDER_ID = "000000000000";
    public static final String TAPSTREAM_ACCOUNT_NAME = "obvafen";
    public static final String TAPSTREAM_SDK_SECRET = "tapstream-sdk-secret";

    public static final class CONFIGURATION {
        public static final class AppSee {
            public static final String APP_KEY = "appsee-app-key";
        }
    }

    /**
     * Drawer sections keyed by their title resource, in display order. BaseActivity.setUserData
     * replaces index 1 of the "my stuff" section with the signed-in user's row.
     */
    public static final Map<Integer, List<LeftMenuItem>> leftMenuMap = new LinkedHashMap<>();

    static {
        leftMenuMap.put(R.string.left_menu_section_my_stuff, new ArrayList<>(Arrays.asList(
                new LeftMenuItem(R.string.left_menu_item_browse_categories, R.drawable.list_item_category_icon, true),
                new LeftMenuItem("", R.drawable.profile_placeholder, false, true, R.drawable.profile_placeholder, LeftMenuItem.ItemTitleTag.PROFILE),
                new LeftMenuItem(R.string.left_menu_item_my_listings, R.drawable.someone_updated_item, true),
                new LeftMenuItem(R.string.left_menu_item_my_likes, R.drawable.heart_normal, true),
                new LeftMenuItem(R.string.left_menu_item_my_wishlist, R.drawable.heart_selected, true),
                new LeftMenuItem(R.string.left_menu_item_my_purchases, R.drawable.someone_sent_offer, true),
                new LeftMenuItem(R.string.left_menu_item_my_sales, R.drawable.someone_sold_item, true),
                new LeftMenuItem(R.string.left_menu_item_my_earnings, R.drawable.paypal, true))));
        leftMenuMap.put(R.string.left_menu_section_friends, new ArrayList<>(Arrays.asList(
                new LeftMenuItem(R.string.left_menu_item_tell_friends, R.drawable.share_grey, true),
                new LeftMenuItem(R.string.left_menu_item_find_friends, R.drawable.ic_follow, true),
                new LeftMenuItem(R.string.left_menu_item_recommend_users, R.drawable.find_usersrecommended_icon, true),
                new LeftMenuItem(R.string.left_menu_item_social_networks, R.drawable.ic_connected, true))));
        leftMenuMap.put(R.string.left_menu_section_more, new ArrayList<>(Arrays.asList(
                new LeftMenuItem(R.string.left_menu_item_notifications, R.drawable.alert_durian, true),
                new LeftMenuItem(R.string.left_menu_item_help_center, R.drawable.questionmark_icon, true),
                new LeftMenuItem(R.string.left_menu_item_support, R.drawable.icon_mail, true),
                new LeftMenuItem(R.string.left_menu_item_loggout, R.drawable.ic_arrow_right, true),
                new LeftMenuItem(R.string.left_menu_item_qa_tools, R.drawable.icon_button_guide, true))));
    }

    private BuildConstants() {
    }

    public static String getServerUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL).trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String getResourcesUrl() {
        return getServerUrl();
    }

    public static String getCloudboxUrl() {
        return getServerUrl();
    }

    /**
     * PayPal runs in its offline mock environment; the client id comes from the server.
     */
    public static String getPaypalConfiguration() {
        return PayPalConfiguration.ENVIRONMENT_NO_NETWORK;
    }
}
