package com.belraria.parser;

/**
 * Receives the events of a SAXParser. Every method does nothing; handlers override those they
 * need. Element and attribute names are given as written, prefix included ("gd:when").
 */
public class DefaultSAXHandler {
    public void startDocument() {
    }

    public void endDocument() {
    }

    public void startElement(String name, Attribute[] attributes) {
    }

    public void endElement(String name) {
    }

    /**
     * Only ch[start, start + length) belongs to this event, and one run of text may arrive in
     * several calls.
     */
    public void characters(char[] ch, int start, int length) {
    }
}
