/*
 * Stores app settings, share toggles, cached text, auth values and timestamps in the app's default
 * SharedPreferences through static getters and setters. Every call goes through getPref, which
 * caches one SharedPreferences instance built from the application context. Dates are saved as
 * English-formatted strings and parsed back by obtainDate, and Facebook accounts as one
 * comma-joined string. There are two reset paths: clearSettings wipes everything except the keys
 * in PERSISTENT_PREFS_KEYS, while clearUserData removes only the sign-in and profile keys.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obvafen.client.R;
import com.google.common.base.Joiner;
import com.zenvavo.common.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PreferencesHelper {
    /**
     * These strings are the stored key names; renaming one leaves the value already saved under
     * the old name unreadable on installed devices.
     */
    private static final String KEY_APP_LAST_OPEN_TIME = "last_open_timestamp";
    private static final String KEY_APP_EXITED_FOR_REVIEW = "review_timestamp";
    private static final String KEY_MARKET_PLACES_UPDATED = "markets_updated";
    private static final String KEY_CONNECTED_MARKET_PLACES = "connected_market_places";
    private static final String KEY_SWIPE_HINT_DISPLAYED = "displayed_swipe_link";
    private static final String KEY_TWITTER_USER_NAME = "twitter_username";
    private static final String KEY_TWITTER_SHARE_LIKES = "twitter_share_likes";
    private static final String KEY_TWITTER_SHARE_LISTINGS = "twitter_share_listings";
    private static final String KEY_TWITTER_FOLLOW_OBVAFEN = "twitter_follow_obvafen";
    private static final String KEY_INSTAGRAM_SHARE_LIKES = "instagram_share_likes";
    private static final String KEY_INSTAGRAM_SHARE_LISTINGS = "instagram_share_listings";
    private static final String KEY_UNI_SHARE = "uni_share";
    private static final String KEY_FACEBOOK_USER_NAME = "facebook_username";
    private static final String KEY_FACEBOOK_SHARE_LIKES = "facebook_share_likes";
    private static final String KEY_FACEBOOK_SHARE_LISTINGS = "facebook_share_listings";
    private static final String KEY_FACEBOOK_SELECTED_ACCOUNTS = "facebook_selected_accounts";
    private static final String KEY_CATEGORIES_CACHE = "categories_cache";
    private static final String KEY_VIRTUAL_CATEGORIES_CACHE = "virtual_categories_cache";
    private static final String KEY_ADD_TO_WISHLIST = "add_to_wish_list";
    private static final String KEY_LAST_ACTIVITY_RESUMED = "activity_resume_last_time";
    private static final String KEY_APP_SESSION_START_TIME = "session_start_time";
    private static final String KEY_LAST_ADDRESS_LOCALITY = "locality";
    private static final String KEY_LAST_ADDRESS_LAT = "lat";
    private static final String KEY_LAST_ADDRESS_LNG = "lng";
    private static final String KEY_AUTH_ID = "auth_id_v2";
    private static final String KEY_AUTH_TOKEN = "auth_token_v2";
    private static final String KEY_ONBOARDING_NETWORK = "onboarding_network";
    private static final String KEY_USERNAME_REGISTERED = "username_registered";
    private static final String KEY_USER_PROFILE = "user_profile_info";

    /**
     * Listed in PERSISTENT_PREFS_KEYS, so the first-launch flag survives clearSettings.
     */
    private static final String PREFERENCES_IS_FIRST_LAUNCH = "is_first_launch";

    // keys kept when clearSettings is called
    private static final String[] PERSISTENT_PREFS_KEYS = {
            KEY_SWIPE_HINT_DISPLAYED,
            PREFERENCES_IS_FIRST_LAUNCH,
    };

    /**
     * Filled lazily by getPref and shared by every method; clearSettings opens its editor on the
     * same default file, so its changes are seen here.
     */
    private static SharedPreferences sp;

    /**
     * The application context keeps the cached instance from holding on to whichever Activity
     * called first.
     */
    private static SharedPreferences getPref(Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
        return sp;
    }

    /**
     * The pattern writes the full English month name, the day, a four-digit year, then a colon and
     * the hour, minute and second separated by spaces. Milliseconds are dropped, so a Date read
     * back is truncated to the second. The ENGLISH locale keeps month names parseable whatever the
     * device language.
     */
    public static void setAppLastOpenTime(Context context, Date timeOpened) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy :HH mm ss", Locale.ENGLISH);
        getPref(context).edit().putString(KEY_APP_LAST_OPEN_TIME, dateFormat.format(timeOpened)).commit();

    }

    /**
     * Returns null when nothing was saved, because obtainDate cannot parse the empty default.
     */
    public static Date getAppLastOpenTime(Context context) {
        // getting the last time the application was opened
        String lastOpenDate = getPref(context).getString(KEY_APP_LAST_OPEN_TIME, "");

        return obtainDate(lastOpenDate);
    }

    /**
     * A null date is stored as an empty string, which getAppGoneForReviewTime then reports as
     * null.
     */
    public static void setAppGoneForReviewTime(Context context, Date timeOpened) {
        if (timeOpened == null) {
            getPref(context).edit().putString(KEY_APP_EXITED_FOR_REVIEW, "").commit();
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy :HH mm ss", Locale.ENGLISH);
            getPref(context).edit().putString(KEY_APP_EXITED_FOR_REVIEW, dateFormat.format(timeOpened)).commit();
        }
    }

    public static Date getAppGoneForReviewTime(Context context) {
        String lastOpenDate = getPref(context).getString(KEY_APP_EXITED_FOR_REVIEW, "");
        return obtainDate(lastOpenDate);
    }

    /**
     * Must use the same pattern and locale as the setters; a ParseException is swallowed and
     * becomes a null result.
     */
    private static Date obtainDate(String lastOpenDate) {
        Date lastOpenDateObject = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy :HH mm ss", Locale.ENGLISH);
            lastOpenDateObject = dateFormat.parse(lastOpenDate);
        } catch (ParseException e) {
        }
        return lastOpenDateObject;
    }


    public static void setMarketPlacesUpdated(Context context, boolean marketPlacesUpdated) {
        getPref(context).edit().putBoolean(KEY_MARKET_PLACES_UPDATED, marketPlacesUpdated).commit();
    }

    public static boolean isMarketPlacesUpdated(Context context) {
        return getPref(context).getBoolean(KEY_MARKET_PLACES_UPDATED, false);
    }

    public static void setMarketPlaces(Context context, String marketPlacesJson) {
        getPref(context).edit().putString(KEY_CONNECTED_MARKET_PLACES, marketPlacesJson).commit();
    }

    /**
     * Returns an empty string, not null, when nothing was stored.
     */
    public static String getMarketPlaces(Context context) {
        return getPref(context).getString(KEY_CONNECTED_MARKET_PLACES, "");
    }

    public static void setSwipeHintDisplayed(Context context, boolean displayed) {
        getPref(context).edit().putBoolean(KEY_SWIPE_HINT_DISPLAYED, displayed).commit();
    }

    public static boolean getSwipeHintDisplayed(Context context) {
        return getPref(context).getBoolean(KEY_SWIPE_HINT_DISPLAYED, false);
    }

    public static void setTwitterUserName(String userName, Context context) {
        getPref(context).edit().putString(KEY_TWITTER_USER_NAME, userName).commit();
    }

    public static String getTwitterUserName(Context context) {
        return getPref(context).getString(KEY_TWITTER_USER_NAME, "");
    }

    public static void setFacebookUserName(String userName, Context context) {
        getPref(context).edit().putString(KEY_FACEBOOK_USER_NAME, userName).commit();
    }

    public static String getFacebookUserName(Context context) {
        return getPref(context).getString(KEY_FACEBOOK_USER_NAME, "");
    }

    public static void setShareLikesFacebook(Context context, boolean share) {
        getPref(context).edit().putBoolean(KEY_FACEBOOK_SHARE_LIKES, share).commit();
    }

    public static boolean getShareLikesFacebook(Context context) {
        return getPref(context).getBoolean(KEY_FACEBOOK_SHARE_LIKES, false);
    }

    public static void setShareListingsFacebook(Context context, boolean share) {
        getPref(context).edit().putBoolean(KEY_FACEBOOK_SHARE_LISTINGS, share).commit();
    }

    /**
     * Sharing listings defaults to true and sharing likes to false; Twitter and Instagram follow
     * the same split, and the follow toggle and uni sharing also default to true.
     */
    public static boolean getShareListingsFacebook(Context context) {
        return getPref(context).getBoolean(KEY_FACEBOOK_SHARE_LISTINGS, true);
    }

    public static void setShareLikesTwitter(Context context, boolean share) {
        getPref(context).edit().putBoolean(KEY_TWITTER_SHARE_LIKES, share).commit();
    }

    public static boolean getShareLikesTwitter(Context context) {
        return getPref(context).getBoolean(KEY_TWITTER_SHARE_LIKES, false);
    }

    public static void setShareListingsTwitter(Context context, boolean share) {
        getPref(context).edit().putBoolean(KEY_TWITTER_SHARE_LISTINGS, share).commit();
    }

    public static boolean getShareListingsTwitter(Context context) {
        return getPref(context).getBoolean(KEY_TWITTER_SHARE_LISTINGS, true);
    }

    public static void setFollowObvafenTwitter(Context context, boolean share) {
        getPref(context).edit().putBoolean(KEY_TWITTER_FOLLOW_OBVAFEN, share).commit();
    }

    public static boolean getFollowObvafenTwitter(Context context) {
        return getPref(context).getBoolean(KEY_TWITTER_FOLLOW_OBVAFEN, true);
    }

    public static void setShareLikesInstagram(Context context, boolean share) {
        getPref(context).edit().putBoolean(KEY_INSTAGRAM_SHARE_LIKES, share).commit();
    }

    public static boolean getShareLikesInstagram(Context context) {
        return getPref(context).getBoolean(KEY_INSTAGRAM_SHARE_LIKES, false);
    }

    public static void setShareListingsInstagram(Context context, boolean share) {
        getPref(context).edit().putBoolean(KEY_INSTAGRAM_SHARE_LISTINGS, share).commit();
    }

    public static boolean getShareListingsInstagram(Context context) {
        return getPref(context).getBoolean(KEY_INSTAGRAM_SHARE_LISTINGS, true);
    }

    public static void setShareUni(Context context, boolean share) {
        getPref(context).edit().putBoolean(KEY_UNI_SHARE, share).commit();
    }

    public static boolean getShareUni(Context context) {
        return getPref(context).getBoolean(KEY_UNI_SHARE, true);
    }

    /**
     * A null or empty list is stored as an empty string; otherwise the names are joined with
     * commas, so [a, b] becomes "a,b". A name that itself contains a comma comes back from
     * getFacebookAccounts as two entries.
     */
    public static void setFacebookAccounts(Context context, List<String> accounts) {
        if (accounts == null || accounts.size() == 0) {
            getPref(context).edit().putString(KEY_FACEBOOK_SELECTED_ACCOUNTS, "").commit();
        } else {
            String accountsString = Joiner.on(",").join(accounts);
            getPref(context).edit().putString(KEY_FACEBOOK_SELECTED_ACCOUNTS, accountsString).commit();
        }
    }

    /**
     * Splits the stored string on commas into a new mutable list, so "a,b" yields [a, b]; the
     * emptiness check makes an unset value give an empty list rather than a list holding one empty
     * string.
     */
    public static List<String> getFacebookAccounts(Context context) {
        List<String> returnValue = new ArrayList<String>();

        String setString = getPref(context).getString(KEY_FACEBOOK_SELECTED_ACCOUNTS, "");
        if (!TextUtils.isEmpty(setString)) {
            returnValue.addAll(Arrays.asList(setString.split(",")));
        }

        return returnValue;
    }

    /**
     * Tests the stored string directly, agreeing with getFacebookAccounts returning a non-empty
     * list.
     */
    public static boolean hasFacebookAccounts(Context context) {
        String setString = getPref(context).getString(KEY_FACEBOOK_SELECTED_ACCOUNTS, "");
        return !TextUtils.isEmpty(setString);
    }

    /**
     * Snapshots the current values of the persistent keys, clears everything, and writes those
     * values back in the same editor before a single commit.
     */
    public static void clearSettings(Context context) {
        // clear all the settings

        // creating back up to save persistent prefs
        SharedPreferences.Editor mPreferencesToClear = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        HashMap<String, Object> mBackUpPersistentPreferences = new HashMap<>();
        // Keys that were never set map to null here.
        Map<String, ?> mCurrentPreferencesMap = getPref(context).getAll();
        for (String persistentPrefKey : PERSISTENT_PREFS_KEYS) {
            mBackUpPersistentPreferences.put(persistentPrefKey, mCurrentPreferencesMap.get(persistentPrefKey));
        }

        // clearing current prefs
        mPreferencesToClear.clear();
        // SharedPreferences.Editor performs clear() first at commit time, whatever the call order,
        // so the values put back below survive the clear.
        for (String persistentPrefKey : mBackUpPersistentPreferences.keySet()) {
            Object preference = mBackUpPersistentPreferences.get(persistentPrefKey);
            // Each value is restored with the put method matching its stored type.
            if (preference instanceof String) {
                mPreferencesToClear.putString(persistentPrefKey, (String) preference);
            } else if (preference instanceof Boolean) {
                mPreferencesToClear.putBoolean(persistentPrefKey, (Boolean) preference);
            } else if (preference instanceof Integer) {
                mPreferencesToClear.putInt(persistentPrefKey, (Integer) preference);
            } else if (preference instanceof Float) {
                mPreferencesToClear.putFloat(persistentPrefKey, (Float) preference);
            } else if (preference instanceof Long) {
                mPreferencesToClear.putLong(persistentPrefKey, (Long) preference);
            } else {
                // Reached for keys that were unset before the clear, which therefore stay absent,
                // and for a string-set value, which is dropped; in both cases a message is logged.
                Logger.d("PreferencesHelper " + context.getString(R.string.error_invalid_data_type));
            }
        }

        // One synchronous commit writes the clear and the restored values together.
        mPreferencesToClear.commit();
    }

    /**
     * Stored as opaque text; hasCategoriesCache treats an empty value as no cache.
     */
    public static void setCategoriesCache(Context context, String categories) {
        getPref(context).edit().putString(KEY_CATEGORIES_CACHE, categories).commit();
    }

    public static String getCategoriesCache(Context context) {
        return getPref(context).getString(KEY_CATEGORIES_CACHE, "");
    }

    public static void setVirtualCategoriesCache(Context context, String categories) {
        getPref(context).edit().putString(KEY_VIRTUAL_CATEGORIES_CACHE, categories).commit();
    }

    public static String getVirtualCategoriesCache(Context context) {
        return getPref(context).getString(KEY_VIRTUAL_CATEGORIES_CACHE, "");
    }

    public static boolean hasCategoriesCache(Context context) {
        String setString = getCategoriesCache(context);
        return !TextUtils.isEmpty(setString);
    }

    public static boolean hasVirtualCategoriesCache(Context context) {
        String setString = getVirtualCategoriesCache(context);
        return !TextUtils.isEmpty(setString);
    }

    public static boolean getAddedToWishList(Context context) {
        return getPref(context).getBoolean(KEY_ADD_TO_WISHLIST, false);
    }

    /**
     * Only ever sets the flag to true; within this class only clearSettings resets it.
     */
    public static void setAddedToWishList(Context context) {
        getPref(context).edit().putBoolean(KEY_ADD_TO_WISHLIST, true).commit();
    }

    /**
     * When no start time was stored, the current time is returned, so an unset session seems to
     * start now.
     */
    public static long getSessionStartTime(Context context) {
        return getPref(context).getLong(KEY_APP_SESSION_START_TIME, System.currentTimeMillis());
    }

    public static void setSessionStartTime(Context context) {
        getPref(context).edit().putLong(KEY_APP_SESSION_START_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * Defaults to 0, the epoch, so an elapsed-time check against an unset value sees a very long
     * gap.
     */
    public static long getLastActivityResumeTime(Context context) {
        return getPref(context).getLong(KEY_LAST_ACTIVITY_RESUMED, 0l);
    }

    public static void setLastActivityResumeTime(Context context) {
        getPref(context).edit().putLong(KEY_LAST_ACTIVITY_RESUMED, System.currentTimeMillis()).commit();
    }

    /**
     * Rebuilds an Address only when a locality and both coordinates are stored and non-zero. A
     * coordinate of exactly 0 counts as missing, so a point on the equator or prime meridian comes
     * back as null. The Address takes the device's current default locale.
     */
    public static Address getLastMeetupAddress(Context context) {
        SharedPreferences preferences = getPref(context);
        Address address = new Address(Locale.getDefault());
        if (preferences.getString(KEY_LAST_ADDRESS_LOCALITY, null) != null
                && preferences.getFloat(KEY_LAST_ADDRESS_LAT, 0) != 0
                && preferences.getFloat(KEY_LAST_ADDRESS_LNG, 0) != 0) {
            address.setLocality(preferences.getString(KEY_LAST_ADDRESS_LOCALITY, null));
            address.setLatitude(preferences.getFloat(KEY_LAST_ADDRESS_LAT, 0));
            address.setLongitude(preferences.getFloat(KEY_LAST_ADDRESS_LNG, 0));
        } else {
            address = null;
        }
        return address;
    }

    /**
     * Coordinates are narrowed from double to float, keeping about seven significant digits. The
     * three values go through separate apply calls, which write to disk in the background. A null
     * locality removes that key, which makes getLastMeetupAddress return null.
     */
    public static void setLastMeetupAddress(Context context, Address address) {
        SharedPreferences preferences = getPref(context);
        preferences.edit().putString(KEY_LAST_ADDRESS_LOCALITY, address.getLocality()).apply();
        preferences.edit().putFloat(KEY_LAST_ADDRESS_LAT, (float) address.getLatitude()).apply();
        preferences.edit().putFloat(KEY_LAST_ADDRESS_LNG, (float) address.getLongitude()).apply();
    }

    /**
     * Writes the id and then the token in two separate synchronous commits.
     */
    public static void setAuthentication(Context context, String authId, String authToken) {
        SharedPreferences preferences = getPref(context);
        preferences.edit().putString(KEY_AUTH_ID, authId).commit();
        preferences.edit().putString(KEY_AUTH_TOKEN, authToken).commit();
    }

    /**
     * Returns null, not an empty string, when nothing is stored; the token, onboarding network and
     * profile getters do the same.
     */
    public static String getAuthId(Context context) {
        return getPref(context).getString(KEY_AUTH_ID, null);
    }

    public static String getAuthToken(Context context) {
        return getPref(context).getString(KEY_AUTH_TOKEN, null);
    }

    public static void setOnboardingNetwork(Context context, String network) {
        getPref(context).edit().putString(KEY_ONBOARDING_NETWORK, network).commit();
    }

    public static String getOnboardingNetwork(Context context) {
        return getPref(context).getString(KEY_ONBOARDING_NETWORK, null);
    }

    public static void setIsUsernameRegistered(Context context, boolean registered) {
        getPref(context).edit().putBoolean(KEY_USERNAME_REGISTERED, registered).commit();
    }

    public static boolean isUsernameRegistered(Context context) {
        return getPref(context).getBoolean(KEY_USERNAME_REGISTERED, false);
    }

    /**
     * Uses apply, so the new value is visible in memory at once while the disk write happens in
     * the background.
     */
    public static void setUserProfile(Context context, String json) {
        getPref(context).edit().putString(KEY_USER_PROFILE, json).apply();
    }

    public static String getUserProfile(Context context) {
        return getPref(context).getString(KEY_USER_PROFILE, null);
    }

    public static void removeUserProfile(Context context) {
        getPref(context).edit().remove(KEY_USER_PROFILE).commit();
    }

    public static void setFirstLaunch(Context context, boolean isFirstLaunch) {
        getPref(context).edit().putBoolean(PREFERENCES_IS_FIRST_LAUNCH, isFirstLaunch).commit();
    }

    /**
     * Defaults to true until setFirstLaunch stores a value, and the flag is kept through
     * clearSettings.
     */
    public static boolean isFirstLaunch(Context context) {
        return getPref(context).getBoolean(PREFERENCES_IS_FIRST_LAUNCH, true);
    }

    /**
     * Removes only the auth id and token, onboarding network, username flag and profile, one
     * commit each; share settings, caches, timestamps and first-launch state remain, unlike after
     * clearSettings.
     */
    public static void clearUserData(Context context) {
        SharedPreferences preferences = getPref(context);
        preferences.edit().remove(KEY_AUTH_ID).commit();
        preferences.edit().remove(KEY_AUTH_TOKEN).commit();
        preferences.edit().remove(KEY_ONBOARDING_NETWORK).commit();
        preferences.edit().remove(KEY_USERNAME_REGISTERED).commit();
        preferences.edit().remove(KEY_USER_PROFILE).commit();
    }
}
