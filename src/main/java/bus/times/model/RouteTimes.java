/*
 * Immutable pairing of a route name and trip name with their departures. The list is kept as
 * passed in, so getDepartures() returns the caller's own list object and later changes to that
 * list show through.
 */
package bus.times.model;

import java.util.List;

/**
 * The departures of one route and trip at a station.
 */
public class RouteTimes {
    private final String routeName;
    private final String tripName;
    private final List<Departure> departures;

    public RouteTimes(String routeName, String tripName, List<Departure> departures) {
        this.routeName = routeName;
        this.tripName = tripName;
        this.departures = departures;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getTripName() {
        return tripName;
    }

    public List<Departure> getDepartures() {
        return departures;
    }
}
