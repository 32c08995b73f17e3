/*
 * Immutable value: the constructor sets all three fields once and the getters only read them, so a
 * Departure never changes after it is built.
 */
package bus.times.model;

/**
 * One departure: its time in epoch millis, whether it ends at the depot, and its arrival type.
 */
public class Departure {
    private final long time;
    private final boolean depot;
    private final int type;

    public Departure(long time, boolean depot, int type) {
        this.time = time;
        this.depot = depot;
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public boolean isDepot() {
        return depot;
    }

    public int getType() {
        return type;
    }
}
