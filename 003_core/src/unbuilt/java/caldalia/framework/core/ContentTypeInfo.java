package caldalia.framework.core;

import caldalia.framework.core.xml.Element;

/**
 * encapsulation of a content-type and version string
 */
public final class ContentTypeInfo {

    private String m_strContentType;
    private String m_strVersion;

    /**
     * constructor
     *
     * @param strContentType content type
     * @param strVersion content type version
     *
     * @exception NullPointerException if one of the parameters is null
     * @exception IllegalArgumentException if one of the parameters has length 0
     */
    public ContentTypeInfo(String strContentType, String strVersion) {
        // The fields are set before validation. A failed check still throws out of the
        // constructor, so no half-built instance reaches the caller.
        m_strContentType = strContentType;
        m_strVersion = strVersion;

        if (null == strContentType) {
            throw new NullPointerException("strContentType parameter is null");
        }

        if (0 == strContentType.length()) {
            throw new IllegalArgumentException(
                "strContentType parameter: length is 0");
        }

        if (null == strVersion) {
            throw new NullPointerException("strVersion parameter is null");
        }

        if (0 == strVersion.length()) {

            throw new IllegalArgumentException(
                "strVersion parameter: length is 0");
        }
    }

    ContentTypeInfo(caldalia.framework.core.xml.Element element)
        throws RepresentationException {
        // Values read from XML pass through the same null and empty-string checks as the public
        // constructor.
        this(Util.extractCTType(element, true), Util.extractVerCT(element, true));
    }

    /**
     * @return content-type string
     */
    public String getContentType() {
        return m_strContentType;
    }

    /**
     * @return content-type version string
     */
    public String getVersion() {
        return m_strVersion;
    }

    /**
     * @return XML Document sml content for ContentTypeInfo data
     */
    String toXML() {

        StringBuffer sb = new StringBuffer();

        // Emits CTType then VerCT with no enclosing element. Callers such as DataStore.toXML wrap
        // the output in Rx-Pref, Tx-Pref, Rx or Tx.
        sb.append("<CTType>");
        sb.append(getContentType());
        sb.append("</CTType>\n");

        sb.append("<VerCT>");
        sb.append(getVersion());
        sb.append("</VerCT>\n");

        return sb.toString();
    }

}
