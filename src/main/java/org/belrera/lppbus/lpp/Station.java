package org.belrera.lppbus.lpp;

/**
 * Station code and name; code_id is a String, so compare it with equals.
 */
public class Station {
    private String code_id;
    private String name;

    /**
     * @return Station number/code.
     */
    public String getCode_id() {
        return code_id;
    }

    /**
     * @return Station name
     */
    public String getName() {
        return name;
    }
}
