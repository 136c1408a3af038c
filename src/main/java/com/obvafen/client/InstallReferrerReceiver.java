/*
 * Parses the Play Store install referrer into its UTM values, keeps them URL-decoded in a private
 * preferences file, and hands them back as a map until they are cleared. onReceive writes the
 * values, retrieveReferralParams reads them and removeReferralParams clears them. All three reach
 * the same file because each goes through getPreferences on the application context. A later
 * referrer overwrites the keys it carries and leaves keys from an earlier one in place.
 */
package com.obvafen.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps the UTM values of the "referrer" extra
 * (e.g. "utm_source=google&utm_campaign=spring") until NewMainActivity has reported them.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String EXTRA_REFERRER = "referrer";
    private static final String PREFERENCES_NAME = "install_referrer";
    private static final List<String> UTM_KEYS = Arrays.asList("utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign");

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent == null || !ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        // One editor collects every pair, so the whole referrer is stored by a single apply.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String pair : referrer.split("&")) {
            int separator = pair.indexOf('=');
            // Skips pairs without '=' and pairs with an empty key such as "=x"; "utm_term=" still
            // stores an empty value.
            if (separator <= 0) {
                continue;
            }
            // The key is decoded before matching, so "utm%5Fsource" counts as "utm_source".
            String key = decode(pair.substring(0, separator));
            if (UTM_KEYS.contains(key)) {
                editor.putString(key, decode(pair.substring(separator + 1)));
            }
        }
        editor.apply();
    }

    /**
     * Returns the stored UTM values; the map is empty when none were received.
     */
    public static Map<String, String> retrieveReferralParams(Context context) {
        Map<String, String> params = new HashMap<>();
        SharedPreferences preferences = getPreferences(context);
        for (String key : UTM_KEYS) {
            String value = preferences.getString(key, null);
            if (value != null) {
                params.put(key, value);
            }
        }
        return params;
    }

    public static void removeReferralParams(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * URLDecoder also turns '+' into a space; a malformed escape such as "%zz" throws
     * IllegalArgumentException, and the raw text is kept instead.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
