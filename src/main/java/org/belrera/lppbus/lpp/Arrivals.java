package org.belrera.lppbus.lpp;

import java.util.List;

/**
 * Pairs a station with its arrivals; either getter may return null.
 */
public class Arrivals {
    private List<Arrival> arrivals;
    private Station station;

    /**
     * @return List of arrivals.
     */
    public List<Arrival> getArrivals() {
        return arrivals;
    }

    /**
     * @return Station object.
     */
    public Station getStation() {
        return station;
    }
}
