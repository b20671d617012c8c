package caldalia.framework.core;

import caldalia.framework.core.xml.Element;

/**
 * Copy SyncML modification command. That is, operation = "Copy".
 */
public final class CopyCommand extends ModificationCommand {

    
    public static final String COMMAND_NAME = "Copy";

    private boolean m_bNoResponse;
    private Credential m_cred;

    /**
     * Creates a Copy command object.
     *
     * @param commandId command identifier
     * @param bNoResponse no response indicator, true = no response allowed,
     *         false = response required
     * @param cred source server's credentials, optional, may be null (only
     *  used with direct access)
     * @param meta meta data for the command, may be null (specifies things like
     *           type and format of the payload of the commands "Item" parts. Works "one layer up", so to speak).
     * @param items Item parameters, may not be null
     * @exception NullPointerException if item is null
     * @exception IllegalArgumentException if item is zero-length array
     */
    public CopyCommand(CommandIdentifier commandId, boolean bNoResponse,
                       Credential cred, Meta meta, Item[] items) {

        // In Java the superclass call must come first, so the empty-array check can only run after
        // it. A null items array fails no later than the items.length test below.
        super(commandId,meta,items);

        m_bNoResponse = bNoResponse;
        m_cred = cred;

        if (items.length < 1) {
            throw new IllegalArgumentException("Item[] array length is < 1");
        }
    }

    /**
     * constructor
     *
     * @param element the Copy Element
     */
    CopyCommand(caldalia.framework.core.xml.Element element)
        throws RepresentationException {
        // Matches the constructor's contract: the command id and items are required, while NoResp,
        // Cred and Meta are optional.
        this(Util.extractCommandId(element, true),
            Util.extractNoResp(element, false),
            Util.extractCred(element, false),
            Util.extractMeta(element, false),
            Util.extractItems(element, true));
    }

    // Getter ------------------------------------------------------------------------

    /**
     * called to get the no-response flag
     *
     * @return true = no response required, false = response allowed
     */
    public boolean getNoResponse() {
        return m_bNoResponse;
    }

    /**
     * called to get the command credential
     *
     * @return command credential
     */
    public Credential getCredential() {
        return m_cred;
    }


    // XML converter ----------------------------------------------------------------

    /**
     * called to return a string representation of this commands XML representation
     *
     * @return string representation of this commands XML representation
     */
    String toXML() {

        StringBuffer sb = new StringBuffer();
        // Children are written in the order the SyncML DTD expects for Copy: CmdID, NoResp, Cred,
        // Meta, then one element per Item.
        sb.append("<Copy>\n"); // name = COMMAND_NAME here
        sb.append(getCommandIdentifier().toXML());
        if (getNoResponse()) {
            sb.append("<NoResp/>\n");
        }
        if (getCredential() != null) {
            sb.append(getCredential().toXML());
        }
        if (getMeta() != null) {
            sb.append(getMeta().toXML());
        }
        // items is the superclass field. The constructor rejected an empty array, so at least one
        // Item is written.
        for (int i = 0; i < items.length; ++i) {
            sb.append(items[i].toXML());
        }
        sb.append("</Copy>\n");

        return sb.toString();
    }

    /**
     * Same value as COMMAND_NAME, which toXML writes literally as the element name.
     */
    public String getName() {
        return COMMAND_NAME;
    }
}
