package caldalia.framework.core;

import java.io.Serializable;

import caldalia.framework.core.xml.Element;

/**
 * represents either server or client credential.
 */
public final class Credential implements Serializable {

    /**
     * Holds a ClearAuthentication or a BasicAuthentication object.
     */
    private Authentication auth;

    /** Class version for serialization. */
    private static final long serialVersionUID = 6666934677333220311L;

    /**
     * Creates a new Credential object.
     *
     * @param auth the authentication, either basic or clear text.
     */
    public Credential(Authentication auth) {
        if (auth == null) {
            throw new NullPointerException("auth parameter is null");
        }
        this.auth = auth;
    }

   /**
    * Creates a Credential object from an XML description.
    *
    * @param credElement the <code>Cred</code> XML element of the desscription
    *
    * @throws RepresentationException if the XML representation is not valid
    */
    Credential(Element credElement)
        throws RepresentationException {

        // The Meta child is optional and may be passed as null; the Data child is required.
        this(Util.extractElement(credElement, "Meta", false), // meta
             Util.extractData(credElement, true)); // data
    }

    /**
     * <p>Creates a Credential object from an XML description.</p>
     * <p>Here, because the meta element is optional, one could pass a null
     * reference as first parameter.</p>
     *
     * @param meta the <code>Meta</code> element, or <code>null</code> if it is
     *             not available
     * @param data the <code>Data</code> piece of information
     *
     * @throws RepresentationException if the XML representation is not valid
     */
    Credential(Element meta, Data data)
        throws RepresentationException {

        // Stays null when there is no Meta element, and createAuthentication then builds basic
        // authentication.
        String type = null;

        if (meta != null) {
            type = Util.extractType(meta, false); // type
        }

        // data must not be null, since its value is read directly.
        auth = createAuthentication(data.getValue(), type);
    }

    /**
     * return authentication type which may be
     * "syncml:auth-basic" or "syncml:auth-clear" or null if not known
     *
     * @return authentication type
     */
    public String getType() {
        return auth.getType();
    }

    /**
     * return credential format
     *
     * @return format or null
     */
    public String getFormat() {
        return auth.getFormat();
    }

    /**
     * return cleartext username:password or Base64-encode username:password
     *
     * @return username and password string in cleartext or base64
     */
    public String getData() {
        return auth.getData();
    }

    /**
     * @return the client identifier, the username is used as the LocURI
     */
    public String getUsername() {
        // Only the two known authentication classes expose a username; any other Authentication
        // yields null.
        if (auth instanceof BasicAuthentication) {
            BasicAuthentication ba = (BasicAuthentication)auth;
            return ba.getUsername();
        } else if (auth instanceof ClearAuthentication) {
            ClearAuthentication ca = (ClearAuthentication)auth;
            return ca.getUsername();
        } else {
            return null;
        }
    }

    //
    // XML converter
    //

    /**
     * XML representation of this credential.
     *
     * @return XML string for this credential
     */
    String toXML() {
        StringBuffer sb = new StringBuffer();

        sb.append("<Cred>\n");

        // Meta is written only when a type or format is known. With neither, the output holds just
        // Cred and Data.
        if (getType() != null || getFormat() != null) {
            // Meta
            sb.append("<Meta>\n");

            if (getType() != null) {
                sb.append("<Type>");
                sb.append(getType());
                sb.append("</Type>\n");
            }
            if (getFormat() != null) {
                sb.append("<Format>");
                sb.append(getFormat());
                sb.append("</Format>\n");
            }
            sb.append("</Meta>\n");
        }
        sb.append("<Data>");
        sb.append(getData()); //Data
        sb.append("</Data>\n");

        sb.append("</Cred>\n");

        return sb.toString();
    }

    /**
     * Creates a default credential, here, it is guest:guest.
     *
     * @return a default credential
     */
    public static Credential getGuestCredential() {
        try {
            // The clear-text type selects ClearAuthentication for the guest:guest pair.
            return new Credential(createAuthentication("guest:guest", "syncml:auth-clear"));
        } catch (Exception ex) {
            // Any failure is printed and null is returned, so callers must handle a null
            // credential.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a new authentication object from the given credential data.
     *
     * @param data credential data
     * @param type authentication type, "syncml:auth-basic" or
     *             "syncml:auth-clear"; null or any other unknown value
     *             defaults to basic authentication
     *
     * @return a new authentication object
     */
    public static Authentication createAuthentication(String data,
                                                      String type) {
        
        // A null type falls into this branch and yields basic authentication.
        if (type == null || "syncml:auth-basic,syncml:auth-clear".indexOf(type) < 0) {
            return new BasicAuthentication(data, false);
        } else if ("syncml:auth-basic".equals(type)) {
            return new BasicAuthentication(data, false);
        } else if ("syncml:auth-clear".equals(type)) {
            return new ClearAuthentication(data);
        }
        return null;
    }
}
