package caldalia.framework.core;

/**
 * type that association a content type with list of its properties
 */
public final class ContentTypeCapabilityItem {

    private String m_strContentType;
    private ContentTypeProperty[] m_ctprops;

    /**
     * constructor
     *
     * @param strContentType content-type string
     * @param ctprops array of ContentTypeProperty object
     *
     * @exception NullPointerException if strContentType or ctprops parameters
     *  are null, or if ctprops contains a null value
     * @exception IllegalArgumentException if strContentType.length() < 1
     */
    public ContentTypeCapabilityItem(String strContentType,
                                     ContentTypeProperty[] ctprops) {

        if (null == strContentType) {
            throw new NullPointerException("strContentType parameter is null");
        }

        if (strContentType.length() < 1) {
            throw new IllegalArgumentException(
                "strContentType parameter string length is less than one. "
                 + "Length = " + strContentType.length());
        }

        if (null == ctprops) {
            throw new NullPointerException("ContentTypeProperty[] parameter "
                                           + "is null");
        }

        m_strContentType = strContentType;
        // The array is cloned before the null scan, so the checked copy is the one kept and later
        // changes to the caller's array cannot add a null here. An empty array is accepted.
        m_ctprops = (ContentTypeProperty[])ctprops.clone();

        for (int i = 0; i < m_ctprops.length; ++i) {
            if (m_ctprops[i] == null)
                throw new NullPointerException("ContentTypeProperty[] array "
                    + "contains a null value at index " + i);
        }
    }

    /**
     * return list of ContentTypeProperty objects
     *
     * @return ContentTypeProperty[]
     */
    public ContentTypeProperty[] getContentTypeProperties() {
        // Returns a copy, so callers cannot replace or null out the entries held here. The
        // ContentTypeProperty objects themselves are shared.
        return (ContentTypeProperty[])m_ctprops.clone();
    }

    /**
     * return content-type string
     *
     * @return content-type string
     */
    public String getContentType() {
        return m_strContentType;
    }

    /**
     * serialize this ContentTypCapabilityItem to an SML xml chunk.
     *
     * @return an SML xml string representing this ContentTypeCapabilityItem
     */
    String toXML() {

        StringBuffer sb = new StringBuffer();
            // Content Type
        sb.append("<CTType>");
        sb.append(getContentType());
        sb.append("</CTType>\n");
            // ContentTypeProperties
        for (int i = 0; i < m_ctprops.length; ++i) {
            // Needs no null check, because the constructor rejected null entries. The properties
            // follow the single CTType element in array order.
            sb.append(m_ctprops[i].toXML());
        }
        return sb.toString();
    }
}
