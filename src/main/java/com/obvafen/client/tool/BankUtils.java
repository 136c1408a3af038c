/*
 * Supplies bank lists per country code, built from Android string-array resources and kept in a
 * static map. getBankListFor fills the map on first use, or whenever it is empty, and then looks
 * up the requested country. isSupportedCountry checks a code against the same two codes the map is
 * filled with. Malaysian banks get a name, a city and a SWIFT entry; Singaporean banks get an
 * empty city.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.text.TextUtils;

import com.obvafen.client.R;
import com.obvafen.client.model.payment.Bank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BankUtils {

    public static final class Country {
        public static final String MALAYSIA = "MY";
        public static final String SINGAPORE = "SG";
    }

    private static Map<String, List<Bank>> bankMap;

    private static void initialize(Context context) {
        bankMap = new LinkedHashMap<>();
        // The three Malaysian arrays are parallel: entry i of each describes the same bank. The
        // city and SWIFT arrays must therefore be at least as long as the name array, or get(i)
        // throws.
        List<String> mBankList = Arrays.asList(context.getResources().getStringArray(R.array.banks_malaysia));
        List<String> mBankCityList = Arrays.asList(context.getResources().getStringArray(R.array.banks_malaysia_cities));
        List<String> mBankSwiftList = Arrays.asList(context.getResources().getStringArray(R.array.banks_malaysia_swifts));
        List<Bank> mbankObjectList = new ArrayList<>();
        for (int i = 0; i < mBankList.size(); i++) {
            mbankObjectList.add(new Bank(
                    mBankList.get(i),
                    mBankCityList.get(i),
                    Country.MALAYSIA,
                    mBankSwiftList.get(i)));
        }
        // LinkedHashMap keeps insertion order, so Malaysia comes before Singapore when the map is
        // iterated.
        bankMap.put(Country.MALAYSIA, mbankObjectList);

        List<String> sBankList = Arrays.asList(context.getResources().getStringArray(R.array.banks_singapore));
        List<String> sBankSwiftList = Arrays.asList(context.getResources().getStringArray(R.array.banks_singapore_swifts));
        List<Bank> sBankObjectList = new ArrayList<>();
        for (int i = 0; i < sBankList.size(); i++) {
            sBankObjectList.add(new Bank(
                    sBankList.get(i),
                    "",
                    Country.SINGAPORE,
                    sBankSwiftList.get(i)));
        }
        bankMap.put(Country.SINGAPORE, sBankObjectList);
    }

    public static List<Bank> getBankListFor(Context context, String country) {
        if (bankMap == null || bankMap.size() == 0)
            initialize(context);
        // Returns null for any code without a list, which is anything other than MY or SG.
        return bankMap.containsKey(country) ? bankMap.get(country) : null ;
    }

    public static boolean isSupportedCountry(String country) {
        return !TextUtils.isEmpty(country) && (Country.MALAYSIA.equals(country) || Country.SINGAPORE.equals(country)) ;
    }
}
