// Stand-in for the Google Maps SDK (needs Google Play services, which no machine here has): only what the app calls.
package com.google.android.gms.maps;

public final class UiSettings {
    /** The stand-in's view always takes taps and long presses and has no other gestures, so there is nothing to switch. */
    public void setAllGesturesEnabled(boolean enabled) {
    }
}
