/*
 * Maps country keys to a currency code and symbol, built from a JSON document that has Countries
 * (country to code), Currencies (code to symbol) and FallbackCountry. parseJSONData reads the
 * bundled currency asset, then lets a non-empty downloaded copy in the files folder replace it.
 * initializeCurrencies stores the result in a static map, which getCurrenyToConvertInto builds on
 * first use and uses to swap the "MY" currency code for the "SG" one.
 */
package com.obvafen.client.tool.cloudbox;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Currency {

    /**
     * Positions inside each String[] of COUNTRY_CURRENCY_MAPPING: code at 0, symbol at 1.
     */
    public enum CurrencyIndexes {

        INDEX_CURRENCY_CODE(0), INDEX_CURRENCY_SYMBOL(1);

        private int value;

        CurrencyIndexes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Null until initializeCurrencies runs; each run replaces it with a new unmodifiable map.
     */
    public static Map<String, String[]> COUNTRY_CURRENCY_MAPPING;

    private static final String CONVERT_CURRENCY_FROM_COUNTRY = "MY";
    private static final String CONVERT_TO_CURRENCY_OF_COUNTRY = "SG";
    private static final String TAG = Currency.class.getSimpleName();
    private static final String KEY_FALLBACK = "FallbackCountry";
    private static final String KEY_COUNTRIES = "Countries";
    private static final String KEY_CURRENCIES = "Currencies";

    /**
     * Empty string when the document has no FallbackCountry key.
     */
    private static String fallbackCountry;

    /**
     * Synchronized, so concurrent initializations take turns, as when a downloaded file is
     * reloaded on a worker thread while the UI triggers the first build.
     */
    public synchronized static void initializeCurrencies(Context context, String fileName, String fileType)
            throws JSONException {

        JSONObject jsonObject = parseJSONData(context, fileName, fileType);
        JSONObject currencies;
        JSONObject countries;

        if (jsonObject.has(KEY_CURRENCIES)) {
            currencies = jsonObject.getJSONObject(KEY_CURRENCIES);
        } else {
            currencies = new JSONObject();
        }

        if (jsonObject.has(KEY_COUNTRIES)) {
            countries = jsonObject.getJSONObject(KEY_COUNTRIES);
        } else {
            countries = new JSONObject();
        }

        Iterator<String> iter = countries.keys();
        fallbackCountry = jsonObject.optString(KEY_FALLBACK);

        HashMap<String, String[]> currenciesList = new HashMap<>();
        while (iter.hasNext()) {
            String key = iter.next();
            String code = countries.optString(key);
            // Example: Countries {"X":"C1"} with Currencies {"C1":"$"} gives X mapped to
            // ["C1","$"]; a code missing from Currencies gets "" as its symbol.
            currenciesList.put(key, new String[]{code, currencies.optString(code)});
        }
        COUNTRY_CURRENCY_MAPPING = Collections.unmodifiableMap(currenciesList);
    }

    public static String getFallbackCountry() {
        return fallbackCountry;
    }

    public static String getCurrenyToConvertInto(Context context, String currency) {

        // Builds the map on first use; a JSON error during that build returns "" instead of a
        // currency.
        if (COUNTRY_CURRENCY_MAPPING == null) {
            try {
                initializeCurrencies(context, "Currencies_obvafen", ".json");
            } catch (JSONException e) {
                return "";
            }
        }

        // The comparison upper-cases the input, so a lower-case form of the "MY" code also
        // matches; the map must contain both the "MY" and "SG" keys.
        if (COUNTRY_CURRENCY_MAPPING.get(CONVERT_CURRENCY_FROM_COUNTRY)[Currency.CurrencyIndexes.INDEX_CURRENCY_CODE
                .getValue()].equals(currency.toUpperCase())) {

            currency = COUNTRY_CURRENCY_MAPPING.get(CONVERT_TO_CURRENCY_OF_COUNTRY)[Currency.CurrencyIndexes.INDEX_CURRENCY_CODE
                    .getValue()];
        }

        // Non-matching input comes back exactly as passed, without upper-casing.
        return currency;
    }

    private static JSONObject parseJSONData(Context context, String fileName, String fileExtension) {
        JSONObject jsonObject = null;
        Log.d(TAG, "Parse JSON from asset");
        try {
            InputStream is = context.getAssets().open("currency" + "/" + fileName + fileExtension);
            int sizeOfJSONFile = is.available();

            byte[] bytes = new byte[sizeOfJSONFile];

            is.read(bytes);
            is.close();

            String jsonReceiptAsString = new String(bytes, "UTF-8");
            jsonObject = new JSONObject(jsonReceiptAsString);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        // The stored copy is looked for in the app files folder under the bare file name, without
        // the currency/ prefix.
        if (FileSyncManager.getFile(context, fileName, fileExtension) != null) {
            Log.d(TAG, "Parse JSON from storage");
            try {
                JSONObject local = null;
                String jString = "";
                File uFile = new File(context.getFilesDir(), fileName + fileExtension);
                try (BufferedReader reader = new BufferedReader(new FileReader(uFile))) {

                    String line = "";

                    while ((line = reader.readLine()) != null) {
                        jString += line + "\n";
                    }
                }

                local = new JSONObject(jString);

                // An empty object in the stored copy keeps the asset data.
                if (local != null && local.length() > 0) {
                    jsonObject = local;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both sources failing still yields an empty object, so callers only see missing keys.
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }
}
