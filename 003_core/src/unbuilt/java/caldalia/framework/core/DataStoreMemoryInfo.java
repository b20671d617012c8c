package caldalia.framework.core;

import caldalia.framework.core.xml.Element;

/**
 * stores information about a datastore's memory
 */
public final class DataStoreMemoryInfo {

    private boolean m_bUsesSharedMemory;
    private long m_lMaximumMemorySizeInBytes;
    private long m_lMaximumDataStoreItems;

    /**
     * creates a new DataStoreMemoryInfo object
     *
     *
     * @param bUsesSharedMemory if flash memory is used to store the application
     * @param lMaxMemorySizeInBytes application's maximum memory size in bytes, use -1 to indicate does not apply
     * @param lMaxDataStoreItems the maximum number of datastore items the client can support. use -1 to indicate that
     *      does not know the max items 
     *
     * @exception IllegalArgumentException if one of lMaximumMemorySizeInBytes or
     *                       lMaximumDataStoreItems are a value that is less than -1
     */
    public DataStoreMemoryInfo(boolean bUsesSharedMemory,
                               long lMaxMemorySizeInBytes,
                               long lMaxDataStoreItems) {
        // -1 means the limit does not apply or is unknown. Zero and positive values are stored,
        // and anything below -1 is rejected.
        if (lMaxMemorySizeInBytes < -1) {
            throw new IllegalArgumentException("bad value for "
                + "lMaximumMeorySizeInBytes parameter: " + lMaxMemorySizeInBytes);
        }

        if (lMaxDataStoreItems < -1) {
            throw new IllegalArgumentException("bad value for "
                + "lMaximumDataStoreItems parameter: " + lMaxDataStoreItems);
        }

        m_lMaximumMemorySizeInBytes = lMaxMemorySizeInBytes;
        m_lMaximumDataStoreItems = lMaxDataStoreItems;
        m_bUsesSharedMemory = bUsesSharedMemory;
    }

    /**
     * constructor
     *
     * @param element the DSMem element
     */
    DataStoreMemoryInfo(Element element) throws RepresentationException {
        this(Util.extractSharedMem(element, false),
             Util.extractMaxMem(element, false),
             Util.extractMaxID(element, false));
    }

    /**
     * called to determine if this application uses flash memory to store its data
     *
     * @return true or false indicating if this applications uses flash memory 
     */
    public boolean usesSharedMemory() {
        return m_bUsesSharedMemory;
    }

    /**
     * called to get the maximum memory that the client needs to store the datastore
     *
     * @return the maximum memory that the client needs to store the datastore
     */
    public long getMaximumMemorySizeInBytes() {
        return m_lMaximumMemorySizeInBytes;
    }

    /**
     * called to get a maximum number of items that the datastore can support
     *
     * @return a maximum number of items that the datastore can support
     */
    public long getMaximumDataStoreItems() {
        return m_lMaximumDataStoreItems;
    }

    /**
     * DataStoreMemoryInfo as an SML
     *
     * @return DataStoreMemoryInfo as an SML fragment
     */
    String toXML() {

        StringBuffer sb = new StringBuffer();
        
        // With shared memory false and both limits at -1, the result is an empty DSMem element.
        sb.append("<DSMem>\n");

            // SharedMem
        if (usesSharedMemory()) {
            // SharedMem is an empty flag element: present when true, absent when false.
            sb.append("<SharedMem/>\n");
        }

            // MaxMem
        if (getMaximumMemorySizeInBytes() >= 0) {
            // -1 is the only negative value that can reach here, so this test omits MaxMem exactly
            // when the size does not apply. Zero is written; for example, 0 gives
            // "<MaxMem>0</MaxMem>".
            sb.append("<MaxMem>");
            sb.append(getMaximumMemorySizeInBytes());
            sb.append("</MaxMem>\n");
        }

            // MaxID
        if (getMaximumDataStoreItems() >= 0) {
            // The same rule applies to MaxID: -1 omits it, and 500 gives "<MaxID>500</MaxID>".
            sb.append("<MaxID>");
            sb.append(getMaximumDataStoreItems());
            sb.append("</MaxID>\n");
        }

        sb.append("</DSMem>\n");

        return sb.toString();
    }
}
