/*
 * Immutable result of one station load. The timetable flag separates a timetable load from a live
 * one, and groups holds the RouteTimes of each route and trip. All five fields are fixed in the
 * constructor, and groups is kept by reference, so the caller's list is the one returned.
 */
package bus.times.model;

import java.util.List;

/**
 * One load of a station's departures, live or from the timetable, with an error text if any.
 */
public class StationTimes {
    private final boolean timetable;
    private final String stationId;
    private final String stationName;
    private final List<RouteTimes> groups;
    private final String error;

    public StationTimes(boolean timetable, String stationId, String stationName, List<RouteTimes> groups, String error) {
        this.timetable = timetable;
        this.stationId = stationId;
        this.stationName = stationName;
        this.groups = groups;
        this.error = error;
    }

    public boolean isTimetable() {
        return timetable;
    }

    public String getStationId() {
        return stationId;
    }

    public String getStationName() {
        return stationName;
    }

    public List<RouteTimes> getGroups() {
        return groups;
    }

    public String getError() {
        return error;
    }
}
