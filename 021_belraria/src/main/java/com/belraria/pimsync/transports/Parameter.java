package com.belraria.pimsync.transports;

/**
 * A name and value: a request parameter of the web APIs, or a header of a MimePart.
 */
public class Parameter {
    private final String name;
    private final String value;

    /**
     * Name and value are fixed here and never change.
     */
    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
