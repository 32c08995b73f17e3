/*
 * The class itself never assigns its private fields, so a plain new Arrival() has a null route and
 * trip name and zero for every number. The getters hand the fields back unchanged, and depot stays
 * an int rather than a boolean.
 */
package org.belrera.lppbus.lpp;

/**
 * One arrival at a station; depot is nonzero when the bus ends at the depot.
 */
public class Arrival {
    private String route_name;
    private String trip_name;
    private int eta_min;
    private int depot;
    private int type;

    /**
     * @return Route name, e.g. "6B".
     */
    public String getRoute_name() {
        return route_name;
    }

    /**
     * @return Trip name (headsign).
     */
    public String getTrip_name() {
        return trip_name;
    }

    /**
     * @return Minutes until arrival.
     */
    public int getEta_min() {
        return eta_min;
    }

    /**
     * @return Nonzero if the bus goes to the depot.
     */
    public int getDepot() {
        return depot;
    }

    /**
     * @return Arrival type.
     */
    public int getType() {
        return type;
    }
}
