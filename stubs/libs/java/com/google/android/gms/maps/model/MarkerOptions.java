// Stand-in for play-services-maps' MarkerOptions (maps need the Play services app): only the members this app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public MarkerOptions position(LatLng position) {
        return this;
    }
}
