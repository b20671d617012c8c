package caldalia.framework.core;

import caldalia.framework.core.xml.Element;

/**
 * Represents a data store.
 */
public final class DataStore {

    private SourceRef m_sourceRef;
    private String m_strDisplayName;
    private long m_lMaxGuidSize;
    private ContentTypeInfo m_preferredReceiveContentTypeInfo;
    private ContentTypeInfo[] m_supportedReceiveContentTypeInfo;
    private ContentTypeInfo m_preferredTransmitContentTypeInfo;
    private ContentTypeInfo[] m_supportedTransmitContentTypeInfo;
    private DataStoreMemoryInfo m_dataStoreMemoryInfo;
    private SyncCapabilities m_syncCapabilities;

    /**
     * creates a new DataStore
     *
     * @param sourceRef datastores's sourceRef
     * @param strDisplayName datastore's display name
     * @param lMaxDatastoreGuidSize maximum guid size (specify -1 to indicate that
     * the datastore does not not use guid's)
     * @param preferredReceiveContentTypeInfo the preferred receive
     *                                             content-type if the client
     *                       is acting as the server, for example this is the
     *                                             content-type it wants to go up
     * @param supportedReceiveContentTypeInfo array of ContentTypeInfo objects
     *                       that this datastore supports. A zero length array
     *                       means this array contains only the
     *                       preferredReceiveContentTypeInfo
     * @param preferredTransmitContentTypeInfo the preferred transmit
     *                                             content-type if the client
     *                       is acting as the server, for example this is the
     *                                             content-type it wants back
     * @param supportedTransmitContentTypeInfo  array of ContentTypeInfo objects
     *                       that this datastore supports. A zero length array
     *                       means this array contains only the
     *                       preferredTransmitContentTypeInfo
     * @param dataStoreMemoryInfo datastore's size information, may be null
     * @param syncCap synchronization capabilities
     *
     * @exception NullPointerException if sourceRef, or
     *                       preferredReceiveContentTypeInfo,
     *                       preferredTransmitContentTypeInfo or syncCap are null
     * @exception IllegalArgumentException if lMaxDatastoreGuidSize == 0
     * @exception IllegalArgumentException if lMaxDatastoreGuidSize < -1
     */
    public DataStore(
            SourceRef sourceRef, String strDisplayName,
        long lMaxDatastoreGuidSize,
        ContentTypeInfo preferredReceiveContentTypeInfo,
        ContentTypeInfo[] supportedReceiveContentTypeInfo,
        ContentTypeInfo preferredTransmitContentTypeInfo,
        ContentTypeInfo[] supportedTransmitContentTypeInfo,
        DataStoreMemoryInfo dataStoreMemoryInfo,
        SyncCapabilities syncCap) {

        if (null == sourceRef) {
            throw new NullPointerException("SourceRef parameter is null");
        }

        // Valid sizes are -1, meaning the datastore uses no GUIDs, or any positive value. Zero and
        // anything below -1 are rejected.
        if (0 == lMaxDatastoreGuidSize || lMaxDatastoreGuidSize < -1) {
            throw new IllegalArgumentException(
                "illegal parameter value: lMaxGuidSize = "
                + lMaxDatastoreGuidSize);
        }

        if (null == preferredReceiveContentTypeInfo) {
            throw new NullPointerException(
                "preferredReceiveContentTypeInfo parameter");
        }

        if (null == preferredTransmitContentTypeInfo) {
            throw new NullPointerException(
                "preferredTransmitContentTypeInfo parameter");
        }

        if (null == syncCap) {
            throw new NullPointerException("syncCap parameter");
        }

        m_sourceRef = sourceRef;
        m_strDisplayName = strDisplayName;
        // -1 is stored unchanged and later makes toXML omit MaxGUIDSize.
        m_lMaxGuidSize = lMaxDatastoreGuidSize;

        m_preferredReceiveContentTypeInfo = preferredReceiveContentTypeInfo;
        // Both supported arrays must be non-null because clone dereferences them; pass a
        // zero-length array for none. The array is cloned before the null scan, so the checked
        // copy is the one kept.
        m_supportedReceiveContentTypeInfo =
                (ContentTypeInfo[])supportedReceiveContentTypeInfo.clone();

        for (int i = 0; i < m_supportedReceiveContentTypeInfo.length; ++i) {
            if (null == m_supportedReceiveContentTypeInfo[i]) {
                throw new NullPointerException(
                    "supportedReceiveContentTypeInfo array contains a null "
                    + "value at " + i);
            }
        }

        m_preferredTransmitContentTypeInfo =
                preferredTransmitContentTypeInfo;
        m_supportedTransmitContentTypeInfo =
                    (ContentTypeInfo[])supportedTransmitContentTypeInfo.clone();
        for (int i = 0; i < m_supportedTransmitContentTypeInfo.length; ++i) {
            if (null == m_supportedTransmitContentTypeInfo[i]) {
                throw new NullPointerException(
                    "supportedTransmitContentTypeInfo array contains a null "
                    + "value at " + i);
            }
        }

        // May be null, in which case toXML omits DSMem.
        m_dataStoreMemoryInfo = dataStoreMemoryInfo;
        m_syncCapabilities = syncCap;
    }

    /**
     * constructor
     *
     * @param element the DataStore element
     */
    DataStore(Element element) throws RepresentationException {
        // The extractors follow the constructor's parameter order. SourceRef, Rx-Pref, Tx-Pref and
        // SyncCap are read as required, matching the constructor's null checks.
        this(Util.extractSourceRef(element, true),
             Util.extractDisplayName(element, false),
             Util.extractMaxGUIDSize(element, false),
             Util.extractRxPref(element, true),
             Util.extractRxs(element, false),
             Util.extractTxPref(element, true),
             Util.extractTxs(element, false),
             Util.extractDSMem(element, false),
             Util.extractSyncCap(element, true));

    }

    /**
     * @return sourceRef of datastore
     */
    public SourceRef getSourceRef() {
        return m_sourceRef;
    }

    /**
     * return display name
     *
     * @return display name string
     */
    public String getDisplayName() {
        return m_strDisplayName;
    }

    /**
     * return maximum GUID size
     *
     * @return maximum GUID size or -1 if GUID is not used 
     */
    public long getMaxGuidSize() {
        return m_lMaxGuidSize;
    }

    /**
     * preferred receive content type. If this client is being used as a SyncML server the receive
     * content type would be the type of data that this client would like to
     * receive from servers. If this client is being used a a SyncML client the
     * preferred receive content type would the type of data to be received from
     * clients (but this is not a good parameter to have because the actual type
     * may different for this each client)
     *
     * @return ContentTypeInfo the preferred content type to be received
     */
    public ContentTypeInfo getPreferredReceiveContentTypeInfo() {
        return m_preferredReceiveContentTypeInfo;
    }

    /**
     * supported receive ContentTypeInfo. If this client is being used as a SyncML
     * server, the receive content type would be the types of data that this client
     * would like to receive from servers. If this client is being used a a
     * SyncML client the supported receive content type would the type of data
     * to be received from clients (but this is not a good parameter to have
     * because the actual type may different for this each client)
     *
     * @return ContentTypeInfo the supported content types to be received
     */
    public ContentTypeInfo[] getSupportedReceiveContentTypeInfo() {
        // Returns the internal array rather than a copy, so changes made by the caller show up in
        // this DataStore and its XML.
        return m_supportedReceiveContentTypeInfo;
    }

    /**
     * preferred transmit ContentTypeInfo for the case where the device can
     * receive multiple formats. For example, if the device can receive both
     * vcard and xml, you may elect to use xml as its preferred format.
     * If this client is being used as a SyncML server, the preferred transmit content
     * type would represent the content type that this server best supports.
     * If this client is being used as a SyncML client the preferred transmit
     * content type is the type of data to be sent to servers (but this is
     * not a good parameter to have because the actual type may be different
     * depending upon where this data is sent outbound)
     *
     * @return ContentTypeInfo the content type to be transmitted
     */
    public ContentTypeInfo getPreferredTransmitContentTypeInfo() {
        return m_preferredTransmitContentTypeInfo;
    }

    /**
     * supported transmitted ContentTypeInfo for the case where the device can
     * receive multiple formats. If this client is being used as a SyncML
     * server, the supported transmit content type would represent the content
     * types that this server supports. if this client is being used as a SyncML
     * client the supported transmit content type is the type of data to be
     * sent to servers (but this is not a good parameter to have because the
     * actual type may be different depending upon where this data is sent
     * outbound)
     *
     * @return the supported ContentTypeInfo objects
     */
    public ContentTypeInfo[] getSupportedTransmitContentTypeInfo() {
        // Returns the internal array rather than a copy, so changes made by the caller show up in
        // this DataStore and its XML.
        return m_supportedTransmitContentTypeInfo;
    }

    /**
     * return DataStore memory info
     *
     * @return DataStore memory information, may be null if it doesn't apply
     */
    public DataStoreMemoryInfo getDataStoreMemoryInfo() {
        return m_dataStoreMemoryInfo;
    }

    /**
     * @return sync capabilities of this datastore
     */
    public SyncCapabilities getSyncCapabilities() {
        return m_syncCapabilities;
    }

    /**
     * XML representation of this data store.
     *
     * @return XML string for this data store
     */
    String toXML() {

        StringBuffer sb = new StringBuffer();

        sb.append("<DataStore>");
            // SourceRef
        sb.append(getSourceRef().toXML());

            // Display Name
        if (m_strDisplayName != null && m_strDisplayName.trim().length() > 0) {
            // Written only when the name has non-blank text. A whitespace-only name is omitted;
            // otherwise the name is written untrimmed.
            sb.append("<DisplayName>");
            sb.append(getDisplayName());
            sb.append("</DisplayName>\n");
        }

            // MaxGUIDSize
        if (m_lMaxGuidSize > 0) {
            // Only positive sizes are written. A value of -1 omits the element, and the
            // constructor has already ruled out every other non-positive value.
            sb.append("<MaxGUIDSize>");
            sb.append(getMaxGuidSize());
            sb.append("</MaxGUIDSize>");
        }

            // Rx-Pref
        sb.append("<Rx-Pref>");
        // Rx-Pref and Tx-Pref are always written, because the constructor rejects null preferred
        // types.
        sb.append(getPreferredReceiveContentTypeInfo().toXML());
        sb.append("</Rx-Pref>");

            // Tx-Pref
        sb.append("<Tx-Pref>");
        sb.append(getPreferredTransmitContentTypeInfo().toXML());
        sb.append("</Tx-Pref>");

            // Supported Rx's
        for (int i = 0; i < m_supportedReceiveContentTypeInfo.length; ++i) {
            // One Rx per supported entry. An empty array writes none, which by the constructor's
            // contract means only the preferred type is supported.
            sb.append("<Rx>");
            sb.append(m_supportedReceiveContentTypeInfo[i].toXML());
            sb.append("</Rx>");
        }

            // Supported Tx's
        for (int i = 0; i < m_supportedTransmitContentTypeInfo.length; ++i) {
            // One Tx per supported entry. An empty array writes none, which means only the
            // preferred transmit type is supported.
            sb.append("<Tx>");
            sb.append(m_supportedTransmitContentTypeInfo[i].toXML());
            sb.append("</Tx>");
        }

            // DS Memory
        if (getDataStoreMemoryInfo() != null) {
            sb.append(getDataStoreMemoryInfo().toXML());
        }

            // Sync Capabilities
        sb.append(getSyncCapabilities().toXML());

        sb.append("</DataStore>\n");

        return sb.toString();
    }
}
