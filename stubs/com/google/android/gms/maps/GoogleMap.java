// Stand-in for the pre-AndroidX Google Maps API (the served play-services-maps is AndroidX-based
// and has no SupportMapFragment.getMap()): a map without tiles that keeps its markers, camera
// position and listeners. There is no touch handling: a tap on a place or a marker drag is made
// with performMapClick / performMarkerDrag.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);

    private OnMapClickListener mOnMapClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerDragListener mOnMarkerDragListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * Moves the camera at once; the camera-change listener is told as when an animation ends.
     */
    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    /**
     * The markers on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    /**
     * A tap on the map at the given place; ignored while gestures are disabled.
     */
    public void performMapClick(LatLng point) {
        if (mOnMapClickListener != null && mUiSettings.areAllGesturesEnabled()) {
            mOnMapClickListener.onMapClick(point);
        }
    }

    /**
     * A drag of a draggable marker of this map to the given place.
     *
     * @return whether the marker was dragged
     */
    public boolean performMarkerDrag(Marker marker, LatLng to) {
        if (!mMarkers.contains(marker) || !marker.isDraggable()) {
            return false;
        }
        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDrag(marker);
            mOnMarkerDragListener.onMarkerDragEnd(marker);
        }
        return true;
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerDragListener {

        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }
}
