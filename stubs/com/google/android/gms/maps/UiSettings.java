// Stand-in for the pre-AndroidX Google Maps API (the served play-services-maps is AndroidX-based
// and has no SupportMapFragment.getMap()): the map's user-interface settings.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mAllGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }

    boolean areAllGesturesEnabled() {
        return mAllGesturesEnabled;
    }
}
