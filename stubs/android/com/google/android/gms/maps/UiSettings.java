// Stand-in for the Google Maps SDK (needs Google Play services, which no machine here has): only what the app calls.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean allGesturesEnabled;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
