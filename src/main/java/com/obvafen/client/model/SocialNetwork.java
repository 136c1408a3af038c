/*
 * Short string codes for sharing networks and channels. A lookup turns a code into a localized
 * display name, and a membership test covers five of the codes. An enum turns the Facebook and
 * Twitter codes into values with readable names. The private constructor keeps the class from
 * being instantiated.
 */
package com.obvafen.client.model;

import android.content.Context;
import android.text.TextUtils;

import com.obvafen.client.R;

public class SocialNetwork {

    public static final String FACEBOOK = "FB";
    public static final String TWITTER = "TW";
    public static final String FACEBOOK_PAGES = "FBP";
    public static final String GOOGLE_PLUS = "GP";
    public static final String VKONTAKTE = "VK";

    public static final String INSTAGRAM = "IN";

    public static final String WHATSAPP = "WH";
    public static final String SMS = "SMS";
    public static final String EMAIL = "EM";
    public static final String PHONE_BOOK = "PB";
    public static final String OTHER = "OTHER";

    private SocialNetwork(){

    }

    /**
     * network must not be null, since equals is called on it. Any unmatched code, including VK, GP
     * and PB, gets the constants_network_other string, the same one OTHER gets.
     */
    public static String getSocialNetworkTitle(Context context, String network) {
        return network.equals(FACEBOOK) ? context.getString(R.string.constants_network_facebook) :
                network.equals(TWITTER) ? context.getString(R.string.constants_network_twitter) :
                        network.equals(INSTAGRAM) ? context.getString(R.string.constants_network_instagram) :
                                network.equals(WHATSAPP) ? context.getString(R.string.constants_network_whatsapp) :
                                        network.equals(SMS) ? context.getString(R.string.constants_network_sms) :
                                                network.equals(EMAIL) ? context.getString(R.string.constants_network_email) :
                                                        network.equals(FACEBOOK_PAGES) ? context.getString(R.string.constants_network_facebook_pages) :
                                                                context.getString(R.string.constants_network_other);
    }

    /**
     * Null and empty input return false before any comparison. Only EM, SMS, IN, WH and OTHER
     * return true, so FB, TW, FBP, GP, VK and PB do not.
     */
    public static boolean isVirtualNetowrk(String network) {
        return !TextUtils.isEmpty(network) &&
                (network.equals(EMAIL) || network.equals(SMS) || network.equals(INSTAGRAM) || network.equals(WHATSAPP) || network.equals(OTHER));

    }

    public enum Network {
        FACEBOOK,
        TWITTER,
        NONE;

        /**
         * Matches the raw strings FB and TW, the same values as the outer FACEBOOK and TWITTER
         * constants, and maps anything else to NONE. A null argument throws, because a switch on a
         * String dereferences it.
         */
        public static Network Convert(String network) {
            switch (network) {
                case "FB":
                    return FACEBOOK;
                case "TW":
                    return TWITTER;
                default:
                    return NONE;
            }
        }

        /**
         * Gives display names instead of the constant names, and NONE prints as an empty string.
         * The final return is there because the compiler does not treat an enum switch as
         * exhaustive.
         */
        @Override
        public String toString() {
            switch (this) {
                case FACEBOOK:
                    return "Facebook";
                case TWITTER:
                    return "Twitter";
                case NONE:
                    return "";
            }

            return "";
        }
    }
}
