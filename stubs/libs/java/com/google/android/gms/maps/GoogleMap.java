// Stand-in for play-services-maps' GoogleMap (maps need the Play services app, and no tiles are served here): only
// the members this app calls. It draws nothing and keeps only the camera's target: a tap on the map's view is
// reported to the click listener as a tap at that target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final UiSettings uiSettings = new UiSettings();
    private OnMapClickListener clickListener;
    private LatLng target = new LatLng(0, 0);

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void clear() {
    }

    public void addMarker(MarkerOptions options) {
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
    }

    void tap() {
        if (clickListener != null) {
            clickListener.onMapClick(target);
        }
    }
}
