/*
 * Keeps one process-wide instance that tracks the latest device fix and reverse-geocodes it into
 * an address. Registering an AddressChangeListener calls forceSingleLocationUpdate. That method
 * feeds any cached fix into onLocationChanged and asks the system for one fresh fix, delivered on
 * the main looper. Geocoding runs on a new background thread, and its result is posted back to the
 * main thread. There it is stored, and each waiting listener is removed before being told of
 * success or failure. A listener must register again to hear about later fixes.
 */
package com.zenvavo.common.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide source of the device location and of the address found for it.
 */
public class LocationProvider implements LocationListener {

    public interface AddressChangeListener {
        void onAddressChanged(Address address);

        void onCannotFindLocation();
    }

    /**
     * Created lazily under the class lock in getInstance and never replaced afterwards.
     */
    private static LocationProvider instance;

    private final Context context;
    private final LocationManager locationManager;
    /**
     * Geocoding results are posted through this main-looper handler, so addressInformation is
     * written and listeners are called on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each listener is told once, about the next address found or the failure to find one.
     */
    private final List<AddressChangeListener> addressChangeListeners = new CopyOnWriteArrayList<>();
    private Location currentLocation;
    private Address addressInformation;

    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the long-lived singleton does not hold on
            // to the caller's activity.
            instance = new LocationProvider(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The application context, or null before the first getInstance call.
     */
    static synchronized Context getApplicationContext() {
        return instance == null ? null : instance.context;
    }

    private LocationProvider(Context context) {
        this.context = context;
        // getSystemService can return null; forceSingleLocationUpdate and getLastKnownLocation
        // check for that before using the manager.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The last fix received, or else the newest one the system knows; null when there is none.
     */
    public Location getCurrentLocation() {
        if (currentLocation == null) {
            currentLocation = getLastKnownLocation();
        }
        return currentLocation;
    }

    /**
     * The address of the last fix, or null until one has been found.
     */
    public Address getAddressInformation() {
        return addressInformation;
    }

    public void addAddressChangeListener(AddressChangeListener listener) {
        // A null or already present listener is not added, but a fresh update is still requested
        // either way.
        if (listener != null && !addressChangeListeners.contains(listener)) {
            addressChangeListeners.add(listener);
        }
        // Each registration asks for a new fix because listeners are dropped after their one
        // notification.
        forceSingleLocationUpdate();
    }

    public void removeAddressChangeListener(AddressChangeListener listener) {
        addressChangeListeners.remove(listener);
    }

    /**
     * Asks for one fresh fix. A known last fix is used at once, so the address does not wait for
     * the new one.
     */
    public void forceSingleLocationUpdate() {
        if (locationManager == null || !hasLocationPermission()) {
            // With no location manager or no permission, every listener already waiting is failed
            // at once.
            notifyCannotFindLocation();
            return;
        }
        Location lastKnown = getLastKnownLocation();
        String provider = getEnabledProvider();
        if (provider != null) {
            try {
                // The fix arrives later in onLocationChanged on the main looper, with this object
                // as the listener.
                locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // Clearing provider makes the check below report failure when there is also no
                // cached fix.
                provider = null;
            }
        }
        // If both a cached fix and a provider exist, the cached fix notifies current listeners
        // first; the fresh fix later replaces addressInformation and notifies only listeners added
        // since then.
        if (lastKnown != null) {
            onLocationChanged(lastKnown);
        } else if (provider == null) {
            notifyCannotFindLocation();
        }
    }

    /**
     * Display names of all countries in the default locale, sorted.
     */
    public List<String> getCountryList() {
        // The TreeSet sorts the names and drops duplicates; codes with an empty display name are
        // skipped.
        TreeSet<String> countries = new TreeSet<>();
        for (String code : Locale.getISOCountries()) {
            String name = new Locale("", code).getDisplayCountry();
            if (!TextUtils.isEmpty(name)) {
                countries.add(name);
            }
        }
        return new ArrayList<>(countries);
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (location == null) {
            return;
        }
        // Stored before geocoding, so getCurrentLocation returns this fix even if the address
        // lookup fails.
        currentLocation = location;
        // Geocoder lookups block on I/O, so each fix gets its own thread instead of running on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Address address = findAddress(location);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null address covers no geocoder, an I/O error or no match;
                        // addressInformation then keeps its previous value.
                        if (address != null) {
                            addressInformation = address;
                            notifyAddressChanged(address);
                        } else {
                            notifyCannotFindLocation();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private Address findAddress(Location location) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            // At most one result is requested, in the default locale.
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return new ExtendedAddress(addresses.get(0));
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void notifyAddressChanged(Address address) {
        // CopyOnWriteArrayList iterates over a snapshot, so removing inside the loop is allowed;
        // removing before the callback lets a listener that re-registers inside it stay
        // registered.
        for (AddressChangeListener listener : addressChangeListeners) {
            addressChangeListeners.remove(listener);
            listener.onAddressChanged(address);
        }
    }

    private void notifyCannotFindLocation() {
        for (AddressChangeListener listener : addressChangeListeners) {
            addressChangeListeners.remove(listener);
            listener.onCannotFindLocation();
        }
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private String getEnabledProvider() {
        // The network provider is preferred over GPS when both are enabled.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return null;
    }

    private Location getLastKnownLocation() {
        if (locationManager == null || !hasLocationPermission()) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the newest fix across enabled providers; for example, a network fix at
                // time 1000 and a GPS fix at 2000 give the GPS fix.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Permission can be revoked between the check and this call; no fix is returned then.
            return null;
        }
        return best;
    }
}
