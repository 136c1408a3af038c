package com.obvafen.client.model.payment;

import android.text.TextUtils;

/**
 * A bank a payout can go to, from the per-country lists in the resources.
 */
public class Bank {

    private final String name;
    private final String city;
    private final String country;
    private final String swift;

    public Bank(String name, String city, String country, String swift) {
        this.name = name;
        this.city = city;
        this.country = country;
        this.swift = swift;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public boolean hasCity() {
        return !TextUtils.isEmpty(city);
    }

    public String getSwift() {
        return swift;
    }
}
