package com.belraria.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a document read by DOMUtils: its name, attributes, and child elements.
 */
public class Element {
    final String name;
    final Attribute[] attributes;
    /**
     * Filled in document order; a leaf element keeps the empty list.
     */
    final List<Element> children = new ArrayList<Element>();

    Element(String name, Attribute[] attributes) {
        this.name = name;
        this.attributes = attributes;
    }
}
