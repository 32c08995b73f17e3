/*
 * Wraps an Arrivals object under one data field, exposed read-only.
 */
package org.belrera.lppbus.lpp;

public class ArrivalData {
    private Arrivals data;

    /**
     * @return Arrivals data.
     */
    public Arrivals getData() {
        return data;
    }
}
