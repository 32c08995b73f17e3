// Stand-in for the Google Maps SDK (needs Google Play services, which no machine here has): only what the app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    BitmapDescriptor icon;
    float anchorU = .5f;
    float anchorV = 1f;
    LatLng position;
    float rotation;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    /** The stand-in shows no info windows, so the title is not kept. */
    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    /** The stand-in's map never tilts or turns, so flat and upright markers look the same. */
    public MarkerOptions flat(boolean flat) {
        return this;
    }
}
