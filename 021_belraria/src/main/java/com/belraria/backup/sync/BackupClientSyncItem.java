/*
 * Wraps one backup entry as a sync-engine item. The key comes from the entry's unique ID, and for
 * active-record entries the modification time becomes the sort order. Named properties are held in
 * a table. Binary content is fetched lazily the first time BINARY_CONTENT is read, from the
 * active-record or file data source that the BackupController singleton exposes, and is then
 * cached in that table. The sync source adds TYPE, FORMAT and FILE_LOCATION after construction,
 * and retrievedFromFile reads back the last of these.
 */
package com.belraria.backup.sync;

import com.funambol.syncclient.spds.engine.SyncItem;
import com.funambol.syncclient.spds.engine.SyncItemKey;
import com.funambol.syncclient.spds.engine.SyncItemProperty;
import com.funambol.syncclient.spds.engine.SyncSource;
import com.belraria.backup.constants.BREntry;
import com.belraria.backup.constants.BackupActiveRecordEntry;
import com.belraria.backup.processor.BackupController;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

public class BackupClientSyncItem implements SyncItem {

    protected Timestamp timestamp = null;

    protected char state = ' ';

    protected SyncItemKey key = null;

    protected int type = 2;

    protected SyncSource syncSource = null;

    protected String format = null;

    protected SyncItemKey parentKey = null;

    protected SyncItemKey mappedKey = null;

    /**
     * Properties keyed by name. setProperty replaces any entry with the same name, and
     * getPropertyValue adds BINARY_CONTENT here on its first read.
     */
    protected Hashtable<String, SyncItemProperty> properties = new Hashtable<String, SyncItemProperty>();

    private String clientFile;

    /**
     * Ordering value used by compareTo. It is set only for active-record entries; all other
     * entries keep 0.
     */
    private long modNumber;

    /**
     * The wrapped entry, read later to choose the content data source, to apply the content rule
     * and to get the file location.
     */
    private BREntry entryObject;

    /**
     * Short form: the entry supplies the key, the input file (its unique ID) and the type, while
     * parent key, mapped key, format and timestamp stay null.
     */
    public BackupClientSyncItem(SyncSource syncSource, BREntry key, char state) {
        this(syncSource, key, null, null, state, key.uniqueID, null, key.entryType, null);
    }

    public BackupClientSyncItem(SyncSource syncSource, BREntry entry, Object parentKey, Object mappedKey, char state, String inputfile, String format, int type,
            Timestamp timestamp) {

        this.syncSource = syncSource;
        key = new SyncItemKey(entry.uniqueID);
        entryObject = entry;
        this.state = state;
        // Parent and mapped keys are wrapped only when given, so a null argument leaves the field
        // null instead of holding a key built around null.
        this.parentKey = parentKey != null ? new SyncItemKey(parentKey) : null;
        this.mappedKey = mappedKey != null ? new SyncItemKey(mappedKey) : null;
        this.format = format;
        this.type = type;
        this.timestamp = timestamp;
        clientFile = inputfile;

        // Other entry kinds keep modNumber at 0, so compareTo treats them all as equal to each
        // other.
        if (entry instanceof BackupActiveRecordEntry) {
            BackupActiveRecordEntry bentry = (BackupActiveRecordEntry) entry;
            modNumber = bentry.modificationTime;
        }

    }

    public SyncItemKey getParentKey() {
        return parentKey;
    }

    public void setParentKey(SyncItemKey newParentKey) {
        parentKey = newParentKey;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public char getState() {
        return state;
    }

    public void setState(char state) {
        this.state = state;
    }

    public SyncItemKey getKey() {
        return key;
    }

    public void setKey(SyncItemKey newKey) {
        key = newKey;
    }

    public byte[] getContent() {

        System.out.println("THIS SHOULD NEVER BE CALLED - Calling BRClientSyncItem getContent" + clientFile);
        return null;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public void setSyncSource(SyncSource syncSource) {

        if (syncSource == null) {
            throw new NullPointerException("syncSource cannot be null");
        } else {
            this.syncSource = syncSource;
        }
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public SyncItemKey getMappedKey() {
        return mappedKey;
    }

    /**
     * Only updates a property that is already present; an unknown name is ignored rather than
     * added.
     */
    public void setPropertyValue(String propertyName, String propertyValue) {
        SyncItemProperty property = properties.get(propertyName);
        if (property != null) {
            property.setValue(propertyValue);
        }
    }

    public void setProperty(SyncItemProperty property) {
        properties.put(property.getName(), property);
    }

    /**
     * Replaces all properties: each key of the given table becomes a new SyncItemProperty holding
     * that key's value. Keys are cast to String, so a non-String key throws ClassCastException.
     */
    public void setProperties(Hashtable properties) {
        this.properties.clear();

        String name = null;
        for (Enumeration i = properties.keys(); i.hasMoreElements();) {
            name = (String) i.nextElement();
            this.properties.put(name, new SyncItemProperty(name, properties.get(name)));
        }
    }

    public SyncItemProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public Hashtable<String, SyncItemProperty> getProperties() {
        return properties;
    }

    public Object getPropertyValue(String propertyName) {
        SyncItemProperty property = null;
        // BINARY_CONTENT is handled specially only for entries whose type is not TYPE_FILE; for
        // file entries it falls through to the plain table lookup below.
        if (propertyName.equals("BINARY_CONTENT") && BREntry.TYPE_FILE != entryObject.entryType) {

            property = properties.get("BINARY_CONTENT");
            if (property == null) {

                try {
                    BackupController controller = BackupController.getInstance();

                    byte[] contents = null;
                    // The entry's data-source tag picks the source: active-record entries read
                    // from the active-record data source, and all others read from the file data
                    // source.
                    if (entryObject.entryDS == BREntry.ENTRY_DS_ACTIVERECORD) {
                        contents = controller.getActiveRecordDataSource().getContents(entryObject);
                    } else {
                        contents = controller.getFileDataSource().getContents(entryObject);
                    }
                    // Null content is stored as an empty array, so the cached property always
                    // holds bytes and later calls are served from the cache.
                    if (contents == null) {
                        contents = "".getBytes();
                    }
                    property = new SyncItemProperty("BINARY_CONTENT", contents);
                    setProperty(property);
                } catch (Exception ex) {
                    return null;
                }
            }
            return property.getValue();
        }

        property = properties.get(propertyName);

        return (property == null) ? null : property.getValue();
    }

    /**
     * Orders items by modNumber. For example, 5 against 9 gives -1, 9 against 5 gives 1, and equal
     * values give 0; an argument of another class also compares as 0.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (o instanceof BackupClientSyncItem) {
            BackupClientSyncItem bcsi = (BackupClientSyncItem) o;
            if (modNumber == bcsi.modNumber) {
                return 0;
            } else {
                return (modNumber > bcsi.modNumber) ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * True only after setFileLocation has stored a FILE_LOCATION value that is not null.
     */
    public boolean retrievedFromFile() {

        Object location = getPropertyValue("FILE_LOCATION");
        if (null != location) {
            return true;
        }
        return false;
    }

    /**
     * Deleted entries get no FILE_LOCATION, so retrievedFromFile reports false for them.
     */
    public void setFileLocation() {

        if (BREntry.ENTRYSTATE_DELETED != entryObject.entryState) {

            setProperty(new SyncItemProperty("FILE_LOCATION", entryObject.actualName));
        }

    }

}
