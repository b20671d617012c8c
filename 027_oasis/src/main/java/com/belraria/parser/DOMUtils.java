package com.belraria.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads a whole XML document into a tree of Elements and looks things up in it.
 */
public class DOMUtils {
    /**
     * Parses the stream and returns its root element.
     *
     * @param encoding the stream's character encoding, or null to take it from the document
     */
    public static Element parseFromStream(InputStream in, String encoding) throws IOException, ParseException {
        final Element[] root = new Element[1];
        // A stack of elements not yet closed. The first element started is the root, and each
        // later one attaches to the innermost open element.
        final LinkedList<Element> open = new LinkedList<Element>();
        SAXParser parser = new SAXParser();
        parser.setSAXHandler(new DefaultSAXHandler() {
            @Override
            public void startElement(String name, Attribute[] attributes) {
                Element e = new Element(name, attributes);
                if (open.isEmpty())
                    root[0] = e;
                else
                    open.getLast().children.add(e);
                open.addLast(e);
            }

            @Override
            public void endElement(String name) {
                // Pops without comparing names; matching start and end tags is left to the parser.
                open.removeLast();
            }
        });
        try {
            parser.parse(in, encoding);
        } catch (ParseException e) {
            // An I/O failure wrapped in a ParseException is rethrown as the IOException itself.
            if (e.getCause() instanceof IOException)
                throw (IOException) e.getCause();
            throw e;
        }
        // null when the document started no element.
        return root[0];
    }

    /**
     * The elements with the given name below the element (not the element itself), in document
     * order.
     */
    public static List<Element> getElementsByTagName(Element element, String name) {
        List<Element> found = new ArrayList<Element>();
        collect(element, name, found);
        return found;
    }

    private static void collect(Element element, String name, List<Element> found) {
        // Depth-first, with each node before its children, which is document order. Names must
        // match exactly, prefix included.
        for (Element child : element.children) {
            if (child.name.equals(name))
                found.add(child);
            collect(child, name, found);
        }
    }

    /**
     * The value of the element's attribute, or null when it has none of that name.
     */
    public static String getAttribute(Element element, String name) {
        // The first attribute with that name wins.
        for (Attribute a : element.attributes) {
            if (a.name.equals(name))
                return a.value;
        }
        return null;
    }
}
