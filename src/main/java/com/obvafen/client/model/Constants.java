/*
 * Gathers app-wide constants: supported language codes, file base names, item condition keys with
 * their string resources, network, perspective and sentiment keys, and the pieces used to build
 * geocoding and venue-search request URLs and to read their JSON replies. It also holds two
 * hashtag regexes and an enum that selects between the two location search services.
 */
package com.obvafen.client.model;

import com.obvafen.client.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The constant-class.
 */
public class Constants {

    /**
     * Arrays.asList returns a fixed-size list, so elements can be replaced but add or remove
     * throws UnsupportedOperationException.
     */
    public static final List<String> LANGUAGE_AVAILABLE = Arrays.asList("en", "de", "ru");

    /**
     * These are bare names with no extension; EXTENSION_JSON and EXTENSION_HTML are kept
     * separately below.
     */
    public static final String FILE_NAME_PROHIBITED_ITEM = "prohibited_items";
    public static final String FILE_NAME_CURRENCY = "Currencies_obvafen";
    public static final String FILE_NAME_OPTIONS_OBVAFEN = "Options_obvafen";
    public static final String FILE_NAME_SHOPPING_LISTS = "shopping_lists";

    public static final String CONDITION_NEW = "new";
    public static final String CONDITION_AS_NEW = "asnew";
    public static final String CONDITION_USED = "used";
    public static final String CONDITION_NEW_WITH_TAGS = "withtags";

    /**
     * Lists the four conditions in a fixed order, each pairing a string resource with its key.
     * CONDITION_MAP repeats the same four pairs for lookup by key, so a new condition must be
     * added in both places.
     */
    public static final List<Condition> CONDITION_LIST = Arrays.asList(new Condition(R.string.condition_new, CONDITION_NEW),
            new Condition(R.string.condition_as_new, CONDITION_AS_NEW), new Condition(R.string.condition_used, CONDITION_USED),
            new Condition(R.string.condition_new_with_tags, CONDITION_NEW_WITH_TAGS));

    // condition key --> string resource id
    public static final Map<String, Integer> CONDITION_MAP = new HashMap<String, Integer>();

    static {
        // Runs during class initialization, so the map is full before any code can read it. It is
        // still a mutable HashMap with no iteration order, unlike CONDITION_LIST.
        CONDITION_MAP.put(CONDITION_NEW_WITH_TAGS, R.string.condition_new_with_tags);
        CONDITION_MAP.put(CONDITION_NEW, R.string.condition_new);
        CONDITION_MAP.put(CONDITION_AS_NEW, R.string.condition_as_new);
        CONDITION_MAP.put(CONDITION_USED, R.string.condition_used);
    }

    public static final int APP_MEMORY_SMALL = 32;
    public static final int APP_MEMORY_MEDIUM = 48;
    public static final int APP_MEMORY_LARGE = 127;

    public static final String COMMON_ENCODING_UTF8 = "utf8";

    public static final String NETWORK_FACEBOOK = "FB";
    public static final String NETWORK_VKONTAKTE = "VK";
    public static final String NETWORK_TWITTER = "TW";

    public static final String PERSPECTIVE_BUYER = "buyer";
    public static final String PERSPECTIVE_SELLER = "seller";

    public static final String SENTIMENT_NEGATIVE = "negative";
    public static final String SENTIMENT_NEUTRAL = "neutral";
    public static final String SENTIMENT_POSITIVE = "positive";

    public static final String SCHEME_MAILTO = "mailto";

    /**
     * The pieces are joined by concatenation. The address parameter starts with "?" and must come
     * right after the base URL, and the others start with "&" and follow it, for example
     * GOOGLE_GEOCODER_URL + "?address=" + address + "&language=" + "en".
     */
    public static final String GOOGLE_GEOCODER_URL = "http://maps.googleapis.com/maps/api/geocode/json";
    public static final String GOOGLE_GEOCODER_PARAMETER_ADDRESS = "?address=";
    public static final String GOOGLE_GEOCODER_PARAMETER_LANGUAGE = "&language=";
    public static final String GOOGLE_GEOCODER_PARAMETER_REGION = "&region=";
    public static final String GOOGLE_GEOCODER_PARAMETER_BOUNDS = "&bounds=";
    public static final double GOOGLE_GEOCODER_PARAMETER_BOUNDS_OFFSET = 0.3d;
    public static final String GOOGLE_GEOCODER_PARAMETER_SENSOR = "&sensor=true";
    // Response Parameter
    public static final String GOOGLE_GEOCODER_RESULT_PARAMETER_RESULTS = "results";
    /**
     * These are JSON key names looked up in the geocoder reply, next to
     * GOOGLE_GEOCODER_RESULT_PARAMETER_RESULTS above.
     */
    public static final String GOOGLE_GEOCODER_RESULT_PARAMETER_FORMATTED_ADDRESS = "formatted_address";
    public static final String GOOGLE_GEOCODER_RESULT_PARAMETER_GEOMETRY = "geometry";
    public static final String GOOGLE_GEOCODER_RESULT_PARAMETER_LOCATION = "location";
    public static final String GOOGLE_GEOCODER_RESULT_PARAMETER_LAT = "lat";
    public static final String GOOGLE_GEOCODER_RESULT_PARAMETER_LNG = "lng";

    /**
     * Both endpoints share the parameter pieces below. The client id piece starts with "?" and so
     * comes first after either URL. The "&" pieces follow: version, "&ll=" plus coordinates,
     * limit, radius, "&intent=" plus one of the three intent values, and "&query=".
     */
    public static final String FOURSQUARE_SEARCH_URL = "https://api.foursquare.com/v2/venues/search";
    public static final String FOURSQUARE_AUTOCOMPLETE_URL = "https://api.foursquare.com/v2/venues/suggestcompletion";
    public static final String FOURSQUARE_SEARCH_PARAMETER_CLIENT_ID = "?client_id=YOUR_FOURSQUARE_CLIENT_ID";
    public static final String FOURSQUARE_SEARCH_PARAMETER_CLIENT_SECRET = "&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET";
    public static final String FOURSQUARE_SEARCH_PARAMETER_VERSION = "&v=20150929";
    public static final String FOURSQUARE_SEARCH_PARAMETER_LATITUDE_LONGITUDE = "&ll=";
    public static final String FOURSQUARE_SEARCH_PARAMETER_LIMIT = "&limit=10";
    public static final String FOURSQUARE_SEARCH_PARAMETER_RADIUS = "&radius=100000";
    public static final String FOURSQUARE_SEARCH_PARAMETER_INTENT = "&intent=";
    public static final String FOURSQUARE_SEARCH_PARAMETER_QUERY = "&query=";
    public static final String FOURSQUARE_SEARCH_PARAMETER_INTENT_GLOBAL = "global";
    public static final String FOURSQUARE_SEARCH_PARAMETER_INTENT_CHECKIN = "checkin";
    public static final String FOURSQUARE_SEARCH_PARAMETER_INTENT_BROWSE = "browse";
    // Response Parameter
    public static final String FOURSQUARE_SEARCH_RESULT_PARAMETER_RESPONSE = "response";
    /**
     * These are JSON key names read from the venue-search reply, next to
     * FOURSQUARE_SEARCH_RESULT_PARAMETER_RESPONSE above.
     */
    public static final String FOURSQUARE_SEARCH_RESULT_PARAMETER_RESULTS = "venues";
    public static final String FOURSQUARE_SEARCH_RESULT_PARAMETER_META = "meta";
    public static final String FOURSQUARE_SEARCH_RESULT_PARAMETER_CODE = "code";
    public static final String FOURSQUARE_SEARCH_RESULT_PARAMETER_NAME = "name";
    public static final String FOURSQUARE_SEARCH_RESULT_PARAMETER_LOCATION = "location";
    public static final String FOURSQUARE_SEARCH_RESULT_PARAMETER_ADDRESS = "address";
    public static final String FOURSQUARE_SEARCH_RESULT_PARAMETER_LAT = "lat";
    public static final String FOURSQUARE_SEARCH_RESULT_PARAMETER_LNG = "lng";

    /**
     * Matches "#", then an ASCII letter or digit, then any run of letters, digits, hyphens or
     * underscores. In "buy #red-shoes_2 now", find() yields "#red-shoes_2"; "#-x" does not match,
     * and "#café" yields only "#caf".
     */
    public static final Pattern HASHTAG_PATTERN = Pattern.compile("[#][a-zA-Z0-9][a-zA-Z0-9-_]*");
    /**
     * Uses the same word rule without the leading "#". matches() accepts "a-b_c" but rejects "-ab"
     * and "_x", because the first character must be a letter or digit.
     */
    public static final Pattern NEW_HASHTAG_PATTERN = Pattern.compile("[a-zA-Z0-9][a-zA-Z0-9-_]*");

    public static final String EXTENSION_JSON = ".json";
    public static final String EXTENSION_HTML = ".html";


    /**
     * Selects which of the two URL and key groups above a location search uses.
     */
    public enum LOCATION_SEARCH_PROVIDER {
        FOURSQUARE_API, GOOGLE_GEOCODER_API;
    }
}
