/*
 * Serves as the sync engine's source for backup data. Every call is routed to the active-record
 * and file data sources of the BackupController singleton, which each method looks up again.
 * beginSync records the sync type and the resume flag, and for type 205 or 210 it empties both
 * stores. The getAll, New, Updated and Deleted methods collect entries from both sources and wrap
 * each one as a BackupClientSyncItem with a state char and TYPE metadata. Incoming items go
 * through setSyncItem, which parses the item's TYPE string into numbered fields and passes the
 * item to the matching source. commitSync commits entries, and endSync unregisters the status
 * notification, processes received data and cleans up both sources.
 */
package com.belraria.backup.sync;

import com.funambol.syncclient.spds.SyncException;
import com.funambol.syncclient.spds.engine.SyncItem;
import com.funambol.syncclient.spds.engine.SyncItemKey;
import com.funambol.syncclient.spds.engine.SyncItemProperty;
import com.funambol.syncclient.spds.engine.SyncSource;
import com.belraria.backup.constants.BREntry;
import com.belraria.backup.constants.BackupEntryMetaData;
import com.belraria.backup.processor.BackupController;
import com.belraria.backup.service.BackupActiveRecordDataSource;
import com.belraria.backup.service.BackupDataSource;
import com.belraria.backup.service.BackupFileDataSource;
import com.belraria.oasis.util.DebugLogger;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import caldalia.framework.tools.Base64;

public class BackupSyncSource implements SyncSource {

    private String mName = null;
    private String type = null;
    private String sourceURI = null;
    private String m_sync = null;
    private String m_syncMode = null;
    private String m_sourceClass = null;
    /**
     * Sync type stored by beginSync; endSync reads it to decide whether the active-record source
     * processes the restore data.
     */
    private int mSyncType;
    private final DebugLogger logger = new DebugLogger(this.getClass());
    /**
     * Resume flag stored by beginSync and passed to getAllEntries on both data sources.
     */
    private boolean isResume = false;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        logger.info("(" + type + ")");
        this.type = type;
    }

    public String getSourceURI() {
        return sourceURI;
    }

    public void setSourceURI(String sourceURI) {
        logger.info("(" + sourceURI + ")");
        this.sourceURI = sourceURI;
    }

    public String getSyncModes() {
        return m_syncMode;
    }

    public void setSyncModes(String syncMode) {
        logger.info("(" + syncMode + ")");
        this.m_syncMode = syncMode;
    }

    public String getSync() {
        return m_sync;
    }

    public void setSync(String sync) {
        logger.info("(" + sync + ")");
        this.m_sync = sync;
    }

    public String getSourceClass() {
        return m_sourceClass;
    }

    public void setSourceClass(String sourceClass) {
        logger.info("(" + sourceClass + ")");
        this.m_sourceClass = sourceClass;
    }

    /**
     * Adds the name, type and URI to Object's default string form.
     */
    public String toString() {

        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" - {name: ").append(getName());
        sb.append(" type: ").append(getType());
        sb.append(" uri: ").append(getSourceURI());
        sb.append("}");
        return sb.toString();

    }

    /**
     * Start the synchronization of this source. For refresh sync types the data stores are emptied first.
     * 
     * @param type
     *                the sync mode.
     * @param resume
     *                whether the sync is resumed.
     */
    public void beginSync(int type, boolean resume) throws SyncException {
        logger.info("(" + type + ")" + resume);
        mSyncType = type;
        isResume = resume;
        // A missing controller aborts the sync with SyncException here, whereas commitSync and
        // endSync simply return.
        BackupController controller = BackupController.getInstance();
        if (controller == null) {
            throw new SyncException("Cannot instantiate the sync");
        }
        BackupDataSource mActiveRecordDataSource = controller.getActiveRecordDataSource();
        BackupDataSource mFileDataSource = controller.getFileDataSource();
        // The stores are emptied only for types 205 and 210. The file store is emptied before the
        // active-record store, and a source that is absent is skipped.
        if (205 == type || 210 == type) {
            if (null != mFileDataSource) {
                mFileDataSource.emptyDataStore();
            }
            if (null != mActiveRecordDataSource) {
                mActiveRecordDataSource.emptyDataStore();
            }
        }
    }

    public void commitSync() {

        // Commits pending entries in the file source first, then in the active-record source;
        // without a controller it does nothing.
        BackupController controller = BackupController.getInstance();
        if (controller == null) {
            return;
        }
        BackupDataSource mActiveRecordDataSource = controller.getActiveRecordDataSource();
        BackupDataSource mFileDataSource = controller.getFileDataSource();
        if (null != mFileDataSource) {
            mFileDataSource.commitEntries();
        }
        if (null != mActiveRecordDataSource) {
            mActiveRecordDataSource.commitEntries();
        }
    }

    /**
     * End the synchronization of this source: unregisters from the connection manager, processes the received data and cleans up the data sources.
     */

    public void endSync() throws SyncException {

        BackupController controller = BackupController.getInstance();
        if (controller == null) {
            return;
        }
        // Unregistering is best effort: a failure is logged and the rest of the teardown still
        // runs.
        try {
            logger.info("Unregistering from connection manager. Download complete");
            controller.getService().unregisterConnectionStatusNotification("ENDSYNC");
        } catch (Exception ex) {
            logger.severe("Exception unregistering from connection manager", ex);
        }
        BackupDataSource mActiveRecordDataSource = controller.getActiveRecordDataSource();
        BackupDataSource mFileDataSource = controller.getFileDataSource();

        // For restore the received data is written out.
        if ((205 == mSyncType || 210 == mSyncType) && mActiveRecordDataSource != null) {

            // Active-record processing uses the controller's restore message and the service's
            // payload generator, while the file source below is processed with null arguments on
            // every sync type.
            mActiveRecordDataSource.processSyncData(controller.getRestoreMessage(), controller.getService().getPayLoadGenerator());
        }
        if (mFileDataSource != null) {
            mFileDataSource.processSyncData(null, null);
            // Each source is cleaned up only after its own processSyncData call has run.
            mFileDataSource.cleanUp();
        }
        if (mActiveRecordDataSource != null) {
            mActiveRecordDataSource.cleanUp();
            mActiveRecordDataSource = null;
        }

        mFileDataSource = null;

    }

    /**
     * Wraps each entry into a sync item with the given state and adds it to items.
     */
    private void loaditemsFromList(List<BREntry> entries, List<SyncItem> items, char state) {
        // A null list, as returned for a missing data source, adds nothing.
        if (items == null || entries == null) {
            return;
        }
        for (BREntry entry : entries) {
            // One item per entry, kept in list order. createItem looks up the controller again to
            // fetch each entry's metadata.
            items.add(createItem(entry, state));
        }

    }

    /**
     * Collects every entry, active-record entries first and then file entries. Each source
     * receives the resume flag from beginSync, and each item is given state 'N'.
     */
    public SyncItem[] getAllSyncItems(Principal principal) throws SyncException {
        BackupController controller = BackupController.getInstance();
        if (controller == null) {
            throw new SyncException("Cannot instantiate the sync");
        }
        BackupDataSource mActiveRecordDataSource = controller.getActiveRecordDataSource();
        BackupDataSource mFileDataSource = controller.getFileDataSource();
        logger.info("getAllSyncItems(" + principal + ")");
        List<BREntry> entries = null;
        List<SyncItem> items = new ArrayList<SyncItem>();
        if (mActiveRecordDataSource != null) {
            entries = mActiveRecordDataSource.getAllEntries(isResume);
        }
        loaditemsFromList(entries, items, 'N');
        entries = null;
        if (mFileDataSource != null) {
            entries = mFileDataSource.getAllEntries(isResume);
        }
        loaditemsFromList(entries, items, 'N');
        // An empty result gives a new zero-length array rather than null.
        if (items.size() == 0) {
            return new SyncItem[0];
        }

        SyncItem[] bentry = new SyncItem[items.size()];
        bentry = items.toArray(bentry);

        return bentry;

    }

    /**
     * Returns an array containing the deleted SyncItems of this SyncSource.
     * 
     * @param principal
     *                the user.
     * @param since
     *                the date.
     * @return the array of SyncItems, empty if no items are present
     * @throws SyncException
     *                 if the sync cannot be instantiated.
     */
    public SyncItem[] getDeletedSyncItems(Principal principal, Date since) throws SyncException {
        BackupController controller = BackupController.getInstance();
        if (controller == null) {
            throw new SyncException("Cannot instantiate the sync");
        }
        BackupDataSource mActiveRecordDataSource = controller.getActiveRecordDataSource();
        BackupDataSource mFileDataSource = controller.getFileDataSource();
        logger.info("getDeletedSyncItems(" + since + ")");
        List<BREntry> entries = null;
        List<SyncItem> items = new ArrayList<SyncItem>();
        if (mActiveRecordDataSource != null) {
            // Deleted entries from both sources are marked 'D'. The since date is only logged, so
            // the sources decide which entries count as deleted.
            entries = mActiveRecordDataSource.getDeletedEntries();
        }
        loaditemsFromList(entries, items, 'D');

        entries = null;
        if (mFileDataSource != null) {
            entries = mFileDataSource.getDeletedEntries();
        }
        loaditemsFromList(entries, items, 'D');
        if (items.size() == 0) {
            return new SyncItem[0];
        }
        SyncItem[] bentry = new SyncItem[items.size()];
        bentry = items.toArray(bentry);
        return bentry;
    }

    /**
     * Returns an array containing the new SyncItems of this SyncSource.
     * 
     * @param principal
     *                the user.
     * @param since
     *                the date.
     * @return the array of SyncItems, empty if no items are present
     * @throws SyncException
     */
    public SyncItem[] getNewSyncItems(Principal principal, Date since) throws SyncException {
        BackupController controller = BackupController.getInstance();
        // Unlike getAllSyncItems and getDeletedSyncItems, a missing controller here gives an empty
        // array instead of a SyncException.
        if (controller == null) {
            return new SyncItem[0];
        }
        BackupDataSource mActiveRecordDataSource = controller.getActiveRecordDataSource();
        BackupDataSource mFileDataSource = controller.getFileDataSource();

        logger.info("getNewSyncItems(" + principal + " , " + since + ")");
        List<BREntry> entries = null;
        List<SyncItem> items = new ArrayList<SyncItem>();
        // principal and since are only logged; each source's getNewEntries decides which entries
        // count as new.
        entries = mActiveRecordDataSource != null ? mActiveRecordDataSource.getNewEntries() : null;
        loaditemsFromList(entries, items, 'N');
        entries = mFileDataSource != null ? mFileDataSource.getNewEntries() : null;
        loaditemsFromList(entries, items, 'N');
        if (items.size() == 0) {
            return new SyncItem[0];
        }
        SyncItem[] bentry = new SyncItem[items.size()];
        bentry = items.toArray(bentry);
        return bentry;

    }

    /**
     * Returns an array containing the updated SyncItems of this SyncSource.
     * 
     * @param principal
     *                the user.
     * @param since
     *                the date.
     * @return the array of SyncItems, empty if no items are present
     * @throws SyncException
     */
    public SyncItem[] getUpdatedSyncItems(Principal principal, Date since) throws SyncException {

        BackupController controller = BackupController.getInstance();
        if (controller == null) {
            // Same pattern as getNewSyncItems, but items carry state 'U' and come from
            // getUpdatedEntries.
            return new SyncItem[0];
        }
        BackupDataSource mActiveRecordDataSource = controller.getActiveRecordDataSource();
        BackupDataSource mFileDataSource = controller.getFileDataSource();

        logger.info("getUpadtedSyncItems(" + principal + " , " + since + ")");
        List<BREntry> entries = null;
        List<SyncItem> items = new ArrayList<SyncItem>();
        entries = mActiveRecordDataSource != null ? mActiveRecordDataSource.getUpdatedEntries() : null;
        loaditemsFromList(entries, items, 'U');

        entries = mFileDataSource != null ? mFileDataSource.getUpdatedEntries() : null;
        loaditemsFromList(entries, items, 'U');
        if (items.size() == 0) {
            return new SyncItem[0];
        }
        SyncItem[] bentry = new SyncItem[items.size()];
        bentry = items.toArray(bentry);
        return bentry;

    }

    /**
     * Only logs the item's key; nothing is removed from either data source.
     */
    public void removeSyncItem(Principal principal, SyncItem syncItem) throws SyncException {

        if (logger.isLoggable(Level.INFO)) {
            logger.info("removeSyncItem(" + principal + " , " + syncItem.getKey().getKeyAsString() + ")");
        }

    }

    /**
     * Hands a received SyncItem to the data source matching its metadata type.
     * 
     * @param principal
     * @param syncItem
     *                the received SyncItem.
     * @return the item returned by the data source, or the given item.
     * @throws SyncException
     */
    public SyncItem setSyncItem(Principal principal, SyncItem syncItem) throws SyncException {

        BackupController controller = BackupController.getInstance();
        if (controller == null) {
            return syncItem;
        }
        BackupDataSource mActiveRecordDataSource = controller.getActiveRecordDataSource();
        BackupDataSource mFileDataSource = controller.getFileDataSource();

        if (logger.isLoggable(Level.INFO)) {
            logger.info("(" + principal + " , " + syncItem.getKey().getKeyAsString() + ") " + syncItem.getClass());
        }

        // Expects the TYPE property to hold the '|' separated metadata string, in the form
        // createItem writes it. A missing TYPE property throws NullPointerException, and a
        // METADATA_TYPE field that is not a number throws NumberFormatException.
        String mdStr = (String) syncItem.getProperty("TYPE").getValue();
        Map<Integer, String> mdMap = parseMetaData(mdStr);
        SyncItem item = null;
        // The numeric METADATA_TYPE field picks the target source. TYPE_REGISTRY and TYPE_FILE
        // both go to the file source, and any other value returns the item unchanged.
        switch (Integer.parseInt(mdMap.get(BackupEntryMetaData.METADATA_TYPE))) {
            case BackupEntryMetaData.TYPE_REGISTRY:
                // Deliberate fall through.
            case BackupEntryMetaData.TYPE_FILE:
                // If the controller has no file source, a new BackupFileDataSource is created in
                // this call and used for this item.
                if (null == mFileDataSource) {
                    mFileDataSource = new BackupFileDataSource();
                }
                item = mFileDataSource.setSyncItemRecieved(mdMap, syncItem);
                break;
            case BackupEntryMetaData.TYPE_ACTIVERECORD: {
                if (null == mActiveRecordDataSource) {
                    // Likewise, if the controller has none, an active-record source is created in
                    // this call from the controller's service with argument 1.
                    mActiveRecordDataSource = new BackupActiveRecordDataSource(controller.getService(), 1);
                }
                item = mActiveRecordDataSource.setSyncItemRecieved(mdMap, syncItem);
                break;
            }
            default:
                item = syncItem;
                break;

        }

        return item;

    }

    /**
     * Builds an outgoing item. The entry's data-source tag chooses which source supplies its
     * metadata, and the metadata's string form becomes the TYPE property that setSyncItem parses
     * on the receiving side. FORMAT is always base64, and FILE_LOCATION is set unless the entry is
     * deleted. Returns null when there is no controller.
     */
    private SyncItem createItem(BREntry entry, char state) {
        BackupController controller = BackupController.getInstance();
        if (controller == null) {
            return null;
        }
        BackupDataSource mActiveRecordDataSource = controller.getActiveRecordDataSource();
        BackupDataSource mFileDataSource = controller.getFileDataSource();

        BackupEntryMetaData metadata = null;
        if (entry.entryDS == BREntry.ENTRY_DS_ACTIVERECORD) {
            metadata = mActiveRecordDataSource.getMetaData(entry);

        } else {
            metadata = mFileDataSource.getMetaData(entry);
        }
        BackupClientSyncItem item = new BackupClientSyncItem(this, entry, state);
        item.setProperty(new SyncItemProperty("TYPE", metadata.toString()));
        item.setProperty(new SyncItemProperty("FORMAT", "base64"));
        item.setFileLocation();
        return item;

    }

    /**
     * Splits the metadata on '|' into name=value pairs keyed by integer name; for example,
     * "1=abc|2=3" gives {1:"abc", 2:"3"}. Each pair needs both a numeric name and a value, and the
     * LUID field must be present, because it is then rewritten with its escape sequences restored.
     */
    private Map<Integer, String> parseMetaData(String metStr) {
        StringTokenizer tokens = new StringTokenizer(metStr, String.valueOf('|'));
        Map<Integer, String> args = new HashMap<Integer, String>();
        while (tokens.hasMoreTokens()) {
            StringTokenizer strNameValuePair = new StringTokenizer(tokens.nextToken(), String.valueOf('='));
            String key = strNameValuePair.nextToken();
            String value = strNameValuePair.nextToken();
            args.put(new Integer(key), value);
        }
        String luid = args.get(BackupEntryMetaData.METADATA_LUID);
        String data = luid;
        // A "$$$" prefix marks a base64 encoded LUID
        if (data.startsWith("$$$")) {
            data = data.substring("$$$".length());
            // Escapes are undone before Base64 decoding, so the replacement acts on the encoded
            // text, not on the decoded LUID.
            data = escapeMetaDataKeyWords(data);
            // UTF-8 is tried first for both encoding and decoding; if that throws, the text is
            // decoded again using the platform default charset.
            try {
                data = new String(Base64.decode(data.getBytes("UTF-8")), "UTF-8");
            } catch (Exception ue) {
                data = new String(Base64.decode(data.getBytes()));
            }
        } else {
            data = escapeMetaDataKeyWords(luid);
        }
        args.put(BackupEntryMetaData.METADATA_LUID, data);
        return args;
    }

    /**
     * Reverses the LUID escaping: each "~~~" becomes '|' and each "^^^" becomes '='. For example,
     * "a~~~b^^^c" gives "a|b=c".
     */
    private String escapeMetaDataKeyWords(String luid) {
        String replaceLuid = replaceChar(luid, "~~~", String.valueOf('|'));
        replaceLuid = replaceChar(replaceLuid, "^^^", String.valueOf('='));
        return replaceLuid;
    }

    /**
     * Replaces matches from left to right without overlap, resuming just past each match. For
     * example, replacing "~~~" with "|" in "~~~~" yields "|~", and input with no match is returned
     * unchanged.
     */
    private String replaceChar(String input, String oldpattern, String newpattern) {
        StringBuffer result = new StringBuffer();
        int startIdx = 0;
        int idxOld = 0;
        while ((idxOld = input.indexOf(oldpattern, startIdx)) >= 0) {
            result.append(input.substring(startIdx, idxOld));
            result.append(newpattern);

            startIdx = idxOld + oldpattern.length();
        }
        result.append(input.substring(startIdx));
        return result.toString();
    }

    /**
     * Status reports from the engine are accepted and ignored.
     */
    public void setOperationStatus(Principal principal, SyncItemKey key, int status) {

    }

}
