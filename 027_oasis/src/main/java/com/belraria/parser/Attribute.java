package com.belraria.parser;

/**
 * An attribute of an element: its name as written (with any prefix) and its value.
 */
public class Attribute {
    /**
     * The fields are public and mutable. name keeps any prefix, e.g. "xml:lang".
     */
    public String name;
    public String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
