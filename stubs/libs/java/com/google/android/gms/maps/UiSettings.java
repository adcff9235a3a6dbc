// Stand-in for play-services-maps' UiSettings (maps need the Play services app): only the members this app calls.
// The stand-in map draws no controls, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
