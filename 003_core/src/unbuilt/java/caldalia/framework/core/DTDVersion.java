package caldalia.framework.core;

/**
 * type that represents the 'strVersion' parameter for the processDTD method
 */
public final class DTDVersion {
    /**
     * The only constructor checks this for null and empty and it is final, so getValue, toString
     * and equals use it without a null check.
     */
    private final String m_strValue;
    /**
     * constructor
     *
     * @param strValue string value for DTD Version (ie for SyncML (tm) 1.1 use "1.1").
     *
     * @exception NullPointerException if strValue is null
     * @exception IllegalArgumentException if strValue is a string of length zero.
     */
    public DTDVersion(String strValue) {
        if (null == strValue) {
            throw new NullPointerException ("strValue parameter is null");
        }

        if (0 == strValue.length()) {
            throw new IllegalArgumentException("strValue parameter : length is "
                                               + "zero");
        }

        m_strValue = strValue;
    }

    /**
     * return the string representation of the DTDVersion
     *
     * @return string representation of the DTDVersion
     */
    public String getValue() {
        return m_strValue;
    }

    /**
     * return the string representation of the DTDVersion
     *
     * @return string representation of the DTDVersion
     */
    public String toString() {
        return m_strValue;
    }

    /**
     * equals method
     *
     * @param other version to compare with
     * @return true if other is a DTDVersion with the same value
     */
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof DTDVersion)) {
            return false;
        }

        DTDVersion dtdver = (DTDVersion)other;
        return dtdver.getValue().equals(m_strValue);
    }

    /**
     * DTD version XML representation
     *
     * @return XML String representing this DTDVersion
     */
    public String toXML() {
        StringBuffer sb = new StringBuffer();

        // For example, new DTDVersion("1.1").toXML() yields "<VerDTD>1.1</VerDTD>" followed by a
        // newline.
        sb.append("<VerDTD>");
        sb.append(getValue());
        sb.append("</VerDTD>\n");

        return sb.toString();
    }
}
