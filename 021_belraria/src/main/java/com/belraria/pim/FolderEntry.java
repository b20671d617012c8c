package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.util.DebugLogger;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An item of a folder (a mail or a chat message). flags is a bit field; the bits used by every
 * kind of entry are defined here, the ones of messages in Message.
 */
public class FolderEntry extends ActiveRecordBase {

    private static final long serialVersionUID = 1L;

    protected static final DebugLogger logger = DebugLogger.getLogger(FolderEntry.class.getName());

    public static final Relationship<Folder> folderRelationship = Relationship.belongsTo(Folder.class);

    public static final int FLAG_READ = 0x1;
    public static final int FLAG_OUTGOING = 0x2;
    public static final int FLAG_ERROR = 0x4;
    /**
     * Message defines its own bits, which must not collide with these.
     */
    public static final int FLAG_DELETED = 0x100;

    protected int flags;

    /**
     * transient; it holds a folder only between beforeDelete and afterDelete.
     */
    private transient Folder folderOnDelete;

    public Association.One<Folder> folder = belongsTo(folderRelationship);

    public FolderEntry() {
    }

    public FolderEntry(ResultSet rs) throws SQLException {
        flags = rs.getInt("flags");
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** Sets or clears the given bit(s). */
    public void setFlag(int bit, boolean set) {
        // bit may hold several bits; all of them are set or cleared together.
        if (set) {
            flags |= bit;
        } else {
            flags &= ~bit;
        }
    }

    protected boolean hasFlag(int bit) {
        return (flags & bit) != 0;
    }

    public boolean isDeleted() {
        return hasFlag(FLAG_DELETED);
    }

    public void setDeleted(boolean deleted) {
        setFlag(FLAG_DELETED, deleted);
    }

    public boolean isError() {
        return hasFlag(FLAG_ERROR);
    }

    /** True when the flags mark an entry sent from this device. */
    public static boolean isOutgoing(int flags) {
        // Static, so a flags value can be tested without loading an entry.
        return (flags & FLAG_OUTGOING) != 0;
    }

    /** The entry's folder; null when it has none or it cannot be read. */
    public Folder getFolder() {
        try {
            return folder.get();
        } catch (ActiveRecordException e) {
            // A read failure is logged and becomes null.
            logger.warning("", e);
            return null;
        }
    }

    /** The folder's unread count follows its entries. */
    @Override
    public void afterSave() throws ActiveRecordException {
        super.afterSave();
        // Each save runs a count query on the entry's folder; an entry without a folder skips the
        // recount.
        Folder f = folder.get();
        if (f != null) {
            f.updateUnreadCount();
        }
    }

    /** The folder is taken before the delete unlinks the entry. */
    @Override
    public void beforeDelete() throws ActiveRecordException {
        super.beforeDelete();
        folderOnDelete = folder.get();
    }

    @Override
    public void afterDelete() throws ActiveRecordException {
        super.afterDelete();
        Folder f = folderOnDelete;
        // Cleared before the recount, so a later delete of the same instance never uses this
        // folder again.
        folderOnDelete = null;
        if (f != null) {
            f.updateUnreadCount();
        }
    }
}
