package caldalia.framework.core;

import caldalia.framework.core.xml.Element;

/**
 * SyncML <code>Data</code>.
 */
public class Data {

    /**
     * data of the SyncML input. may be any data that can be represented as a
     * string.
     */
    protected String data;

    /** Creates a new Data object. */
    protected Data() {
    }

    /** Creates a new Data object. */
    public Data(String data) {
        // null is accepted. getValue and toString then return null, while toXML writes an empty
        // element.
        this.data = data;
    }

    /** Creates a data object from a long */
    public Data(long data) {
        // Stored as decimal text; for example, 42 becomes "42".
        this.data = String.valueOf(data);
    }

    public Data(caldalia.framework.core.xml.Element element)
            throws RepresentationException {
        
        this(Util.contentAsString(element));
    }

    public String getValue() {
        return data;
    }

    public String toString() {
        return data;
    }

    /**
     * @return The XML <code>Data</code> element corresponding to the SyncML
     *         object
     */
    public String toXML() {
        // For example, new Data(42) gives "<Data>42</Data>" plus a newline, and a null value gives
        // "<Data></Data>".
        String value = (data == null) ? "" : data;
        StringBuffer xml = new StringBuffer();
        xml.append("<Data>").append(value).append("</Data>\n");
        return xml.toString();
    }
}
