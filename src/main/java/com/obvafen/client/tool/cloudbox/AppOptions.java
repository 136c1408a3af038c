/*
 * Builds the list of price filter choices from the options_obvafen.filters.prices.options array,
 * placing the localized "all" label first. parseJSONData gets the text from
 * FileSyncManager.getFileAsStirng using the Options_obvafen/ asset folder.
 */
package com.obvafen.client.tool.cloudbox;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads option lists from the Options_obvafen JSON, preferring a downloaded copy over the bundled
 * asset.
 */
public class AppOptions {

    static final String fileName = "Options_obvafen";
    static final String fileExtension = ".json";
    private static final String path = "Options_obvafen/";
    private static final String KEY_OPTIONS = "options";
    private static final String KEY_OPTIONS_OBVAFEN = "options_obvafen";
    private static final String KEY_FILTERS = "filters";
    private static final String KEY_PRICES = "prices";

    public static String[] fetchPrices(Context context) {

        JSONArray json;
        String[] items = {};

        try {
            json = parseJSONData(context, fileName, fileExtension).getJSONObject(KEY_OPTIONS_OBVAFEN).getJSONObject(KEY_FILTERS).getJSONObject(KEY_PRICES)
                    .getJSONArray(KEY_OPTIONS);

            // One extra slot for the label: an array of 3 prices gives 4 entries, "all" at index 0
            // and prices at 1 to 3.
            items = new String[json.length() + 1];
            int i = 0;
            items[i] = context.getString(R.string.all);

            i++;
            for (int j = 0; j < json.length(); j++) {
                // The cast requires string elements; a number in the array throws and empties the
                // whole result.
                items[i] = (String) json.get(j);
                i++;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // A missing key, a wrong element type or unparsable text all end here with an empty
            // array, never a partial one.
            return new String[0];
        }

        return items;
    }

    private static JSONObject parseJSONData(Context context, String fileName, String fileExtension) {
        JSONObject res;
        try {
            res = new JSONObject(FileSyncManager.getFileAsStirng(context, path, fileName, fileExtension));
        } catch (JSONException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            // Unparsable text becomes an empty object, so fetchPrices then throws at its first key
            // lookup.
            res = new JSONObject();
        }
        return res;
    }

}
