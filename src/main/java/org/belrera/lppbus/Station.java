package org.belrera.lppbus;

/**
 * Immutable, since every field is final. The constructor takes name, latitude, longitude and rotation,
 * the order StationRepository reads them in.
 */
class Station {

    private final String name;
    private final double latitude;
    private final double longitude;
    private final int rotation;

    Station(String name, double latitude, double longitude, int rotation) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.rotation = rotation;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    String getName() {
        return name;
    }

    int getRotation() {
        return rotation;
    }
}
