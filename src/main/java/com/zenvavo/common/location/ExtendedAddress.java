/*
 * Copies every field of a geocoder Address into a subclass instance so the copy can answer
 * isKnownCity, which is true only when the locality is non-empty.
 */
package com.zenvavo.common.location;

import android.location.Address;
import android.text.TextUtils;

/**
 * An Address found by the geocoder, telling whether it names a city.
 */
public class ExtendedAddress extends Address {

    public ExtendedAddress(Address address) {
        super(address.getLocale());
        // getMaxAddressLineIndex is the index of the last line, not a count, so the bound is
        // inclusive; it is -1 when there are no lines, and then the loop does not run.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            setAddressLine(i, address.getAddressLine(i));
        }
        setFeatureName(address.getFeatureName());
        setAdminArea(address.getAdminArea());
        setSubAdminArea(address.getSubAdminArea());
        setLocality(address.getLocality());
        setSubLocality(address.getSubLocality());
        setThoroughfare(address.getThoroughfare());
        setSubThoroughfare(address.getSubThoroughfare());
        setPremises(address.getPremises());
        setPostalCode(address.getPostalCode());
        setCountryCode(address.getCountryCode());
        setCountryName(address.getCountryName());
        // Coordinates are set only when present, because setting them would make hasLatitude or
        // hasLongitude report true on the copy.
        if (address.hasLatitude()) {
            setLatitude(address.getLatitude());
        }
        if (address.hasLongitude()) {
            setLongitude(address.getLongitude());
        }
        setPhone(address.getPhone());
        setUrl(address.getUrl());
        setExtras(address.getExtras());
    }

    public boolean isKnownCity() {
        return !TextUtils.isEmpty(getLocality());
    }
}
