package org.belrera.lppbus;

/**
 * Immutable, since every field is final. The constructor takes name, latitude, longitude and code,
 * the order StationRepository reads them in.
 */
class Station {

    private final String name;
    private final double latitude;
    private final double longitude;
    private final int code;

    Station(String n, double lat, double lng, int c) {
        this.name = n;
        this.latitude = lat;
        this.longitude = lng;
        this.code = c;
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

    int getCode() {
        return code;
    }
}
