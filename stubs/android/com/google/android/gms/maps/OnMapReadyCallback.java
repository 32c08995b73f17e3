// Stand-in for the Google Maps SDK (needs Google Play services, which no machine here has): only what the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
