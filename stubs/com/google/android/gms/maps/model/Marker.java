// Stand-in for the pre-AndroidX Google Maps API (the served play-services-maps is AndroidX-based
// and has no SupportMapFragment.getMap()): a marker on a map.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;
    private boolean mDraggable;

    /**
     * Made by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = options.mPosition;
        mDraggable = options.mDraggable;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = position;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }
}
