// Stand-in for the pre-AndroidX Google Maps API (the served play-services-maps is AndroidX-based
// and has no SupportMapFragment.getMap()): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            throw new NullPointerException("null camera position");
        }
        return new CameraUpdate(cameraPosition);
    }
}
