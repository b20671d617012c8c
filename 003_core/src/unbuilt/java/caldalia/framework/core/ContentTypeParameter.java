package caldalia.framework.core;

/**
 * content-type parameter
 */
public final class ContentTypeParameter {
    private String m_strName;

    /**
     * @param strName name
     * @param as array of allowed values, may be null
     * @param strDefaultValue default value, may be null
     */
    public ContentTypeParameter(String strName, String[] as,
                                String strDefaultValue) {
        m_strName = strName;
    }

     /**
     * @param strName name
     * @param strDefaultValue default value
     * @param nGetting may be any combination of {@link caldalia.framework.core.Values
     * Values}.DISPLAYNAME,DATATYPE,MAXOCCUR,MAXSIZE
     * @param strValEnum value enumerations, delimited by a ';', may be null
     */
    public ContentTypeParameter(String strName, String strDefaultValue,
                                int nGetting, String strValEnum) {
        m_strName = strName;
    }

    /**
     * @return the name of this parameter
     */
    public String getName() {
        // Neither constructor rejects a null or empty name, so this may return either.
        return m_strName;
    }
}
