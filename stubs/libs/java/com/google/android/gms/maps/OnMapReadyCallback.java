// Stand-in for play-services-maps' OnMapReadyCallback (maps need the Play services app).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
