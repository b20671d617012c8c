package caldalia.framework.core;

/**
 * content-type capability property
 */
public final class ContentTypeProperty {


    /**
     * @param strName property name
     * @param as array of allowed values, may be null
     * @param strDefValue default value, may be null
     * @param mnp array of content-type parameters, may be null
     */
    public ContentTypeProperty(String strName, String[] as, String strDefValue,
        ContentTypeParameter[] mnp) {
        
    }

    public ContentTypeProperty(String strName, String strDefaultValue,
                               int nGetting, String strValEnum,
                               ContentTypeParameter[] mnp) {
    }

    String toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<PropName>");
        sb.append("todo");
        sb.append("</PropName>");
        return sb.toString();
    }
}
