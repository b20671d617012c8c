package caldalia.framework.core;

import caldalia.framework.core.xml.Element;

/**
 * Delete SyncML modification command.
 */
public final class DeleteCommand extends ModificationCommand {

    public static final String COMMAND_NAME = "Delete";

    private boolean m_bNoResponse;
    private boolean m_bArchiveData;
    private boolean m_bIsSoftDelete;
    private Credential m_cred;

    /**
     * Creates a new DeleteCommand instance.
     *
     * @param commandId command identifier
     * @param bNoResponse no response indicator, true = no response allowed,
     *         false = response required
     * @param bArchiveData  flag to archive data
     * @param bIsSoftDelete soft delete flag
     * @param cred source server's credentials, optional, may be null (only
     *  used with direct access)
     * @param meta meta data for the command, may be null (specifies things like
     *           type and format of the payload of the commands "Item" parts. Works "one layer up", so to speak).    
     * @param items Item command data parameters, may not be null 
     * @exception NullPointerException if items is null
     * @exception IllegalArgumentException if items is zero-length array
     */
   public DeleteCommand(CommandIdentifier commandId,
                        boolean bNoResponse,
                        boolean bArchiveData,
                        boolean bIsSoftDelete,
                        Credential cred,
                        Meta meta,
                        Item[] items) {

        // In Java the superclass call must come first, so the empty-array check runs after it. A
        // null items array fails no later than the items.length test below.
        super(commandId,meta,items);

        m_bNoResponse = bNoResponse;
        m_bArchiveData = bArchiveData;
        m_bIsSoftDelete = bIsSoftDelete;
        m_cred = cred;

        if (items.length < 1) {
            throw new IllegalArgumentException("Item[] array length is < 1");
        }
    }

    /**
     *  constructor
     * @param element the Delete Element
     * @throws RepresentationException 
     */
    DeleteCommand(Element element) throws RepresentationException {

        // Archive and SftDel are optional flags like NoResp. Only CmdID and Item are required,
        // matching the constructor's contract.
        this(Util.extractCommandId(element, true),
            Util.extractNoResp(element, false),
            Util.extractArchive(element, false),
            Util.extractSftDel(element, false),
            Util.extractCred(element, false),
            Util.extractMeta(element, false),
            Util.extractItems(element, true));
    }

    // Getter ------------------------------------------------------------------------
    /**
     * called to get the no-response flag
     *
     * @return true = no response is required, false = response is allowed
     */
    public boolean getNoResponse() {
        return m_bNoResponse;
    }

    /**
     * called to get the archive data flag
     *
     * @return true if the data is to be archived
     */
    public boolean getArchiveData() {
        return m_bArchiveData;
    }

    /**
     * True for a soft delete, which toXML writes as an SftDel element.
     */
    public boolean isSoftDelete() {
        return m_bIsSoftDelete;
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

        // Children are written in the order the SyncML DTD expects for Delete: CmdID, NoResp,
        // Archive, SftDel, Cred, Meta, then the Items. Each flag is an empty element written only
        // when true.
        sb.append("<Delete>");
        sb.append(getCommandIdentifier().toXML());

        if (getNoResponse()) {
            sb.append("<NoResp/>\n");
        }
        if (getArchiveData()) {
            sb.append("<Archive/>\n");
        }
        if (isSoftDelete()) {
            sb.append("<SftDel/>\n");
        }
        if (getCredential() != null) {
            sb.append(getCredential().toXML());
        }
        if (getMeta() != null) {
            sb.append(getMeta().toXML());
        }
        // The constructor rejected an empty array, so at least one Item is written.
        for (int i = 0; i < items.length; ++i) {
            sb.append(items[i].toXML());
        }

        sb.append("</Delete>\n");

        return sb.toString();
    }
    
    /**
     * Same value as COMMAND_NAME, which toXML writes literally as the element name.
     */
    public String getName() {
    	return COMMAND_NAME;
    }
}
