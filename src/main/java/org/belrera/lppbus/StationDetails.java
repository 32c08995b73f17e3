/*
 * Package-private holder of a station's name and its route group strings; both are fixed at
 * construction, and the list is returned as stored.
 */
package org.belrera.lppbus;

import java.util.List;

/**
 * A station's name and the route groups that stop at it.
 */
class StationDetails {
    private final String name;
    private final List<String> routeGroups;

    StationDetails(String name, List<String> routeGroups) {
        this.name = name;
        this.routeGroups = routeGroups;
    }

    String getName() {
        return name;
    }

    List<String> getRouteGroups() {
        return routeGroups;
    }
}
