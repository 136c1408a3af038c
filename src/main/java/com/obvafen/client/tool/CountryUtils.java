package com.obvafen.client.tool;

import android.content.Context;

import com.obvafen.client.R;

import java.util.HashMap;

/**
 * Class intent to have method for dealing with country and  ,if required.for retrieval of Country Names based
 * on codes which assist elsewhere on the project to display full country names
 */
public final class CountryUtils {
    private static HashMap<String, String> countriesMap = new HashMap<>();

    private CountryUtils() {

    }

    /**
     * countries_keys and countries_values are parallel arrays, so a code's index gives its name.
     * Matching ignores case, but the cache is keyed by the code exactly as passed.
     */
    public synchronized static String getFullCountryName(Context ctx, String code) {
        /** Check if exists on mapping, else look the code up in the resources */
        String val = null;
        if (!countriesMap.containsKey(code)) {
            /** Currently known list of countries are available in String array resources */
            String[] countryCodes = ctx.getResources().getStringArray(R.array.countries_keys);
            boolean bFound = false;
            for (int iter = 0; iter < countryCodes.length; iter++) {
                if (countryCodes[iter].equalsIgnoreCase(code)) {
                    bFound = true;
                    String[] countryOptions = ctx.getResources().getStringArray(R.array.countries_values);
                    val = countryOptions[iter];
                    countriesMap.put(code, val);
                    break;
                }
            }
            // Unknown codes are returned unchanged and not cached, so each such call scans the
            // array again.
            if (!bFound) {
                val = code;
            }
        } else {
            /** If we already have the reference, then we won't have to parsing again **/
            val = countriesMap.get(code);
        }
        return val;
    }
}
