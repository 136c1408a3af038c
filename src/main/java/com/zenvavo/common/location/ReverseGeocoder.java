package com.zenvavo.common.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns coordinates into an address in the given language, using the platform geocoder.
 */
public class ReverseGeocoder {

    public interface ReverseGeocoderListener {
        /**
         * Called on the main thread; address is null when none was found.
         */
        void onAddressResult(ExtendedAddress address);
    }

    private final Locale locale;
    private final Context context;

    /**
     * @param context may be null; the application context known to LocationProvider is used then.
     */
    public ReverseGeocoder(String language, Context context) {
        this.locale = TextUtils.isEmpty(language) ? Locale.getDefault() : new Locale(language);
        this.context = context == null ? null : context.getApplicationContext();
    }

    public void fromLatLngAsync(final double lat, final double lng, final ReverseGeocoderListener listener) {
        new AsyncTask<Void, Void, ExtendedAddress>() {
            @Override
            protected ExtendedAddress doInBackground(Void... params) {
                return fromLatLng(lat, lng);
            }

            @Override
            protected void onPostExecute(ExtendedAddress address) {
                if (listener != null) {
                    listener.onAddressResult(address);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The city, or the nearest larger area when the address names no city.
     */
    public String getFormattedCity(ExtendedAddress address) {
        if (!TextUtils.isEmpty(address.getLocality())) {
            return address.getLocality();
        }
        if (!TextUtils.isEmpty(address.getSubAdminArea())) {
            return address.getSubAdminArea();
        }
        return TextUtils.isEmpty(address.getAdminArea()) ? "" : address.getAdminArea();
    }

    /**
     * "City, Country", leaving out whichever part is unknown.
     */
    public String getFormattedCityCountry(ExtendedAddress address) {
        String city = getFormattedCity(address);
        String country = address.getCountryName();
        if (TextUtils.isEmpty(country)) {
            return city;
        }
        return TextUtils.isEmpty(city) ? country : city + ", " + country;
    }

    private ExtendedAddress fromLatLng(double lat, double lng) {
        Context geocoderContext = context != null ? context : LocationProvider.getApplicationContext();
        if (geocoderContext == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(geocoderContext, locale).getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return new ExtendedAddress(addresses.get(0));
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }
}
