package com.belraria.pim;

import com.belraria.accounts.Account;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Relationship;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A folder of messages of an account (mail folders, chat folders), possibly inside a parent
 * folder. flags bit FLAG_FAVORITE marks a favorite; use says what the folder is for (inbox,
 * outbox, ..., as the subclasses number them). unreadCount follows its entries.
 */
public class Folder extends ActiveRecordFolder {

    private static final long serialVersionUID = 1L;

    /**
     * Only this bit is defined here; setFavorite leaves the other bits as they are.
     */
    public static final int FLAG_FAVORITE = 0x1;

    protected int flags;
    protected int use;
    protected int unreadCount;

    /**
     * Deleting a folder deletes its entries too.
     */
    public Association.Many<FolderEntry> folderEntries = hasMany(FolderEntry.class, Relationship.Option.DEPENDENT_DELETE);
    /**
     * parent and children use the same "parent" key, so pushing a child sets that child's parent
     * link.
     */
    private Association.One<Folder> parent = belongsTo(Folder.class, "parent");
    private Association.Many<Folder> children = hasMany(Folder.class, "parent");

    public Folder() {
    }

    public Folder(String name) {
        this.name = name;
    }

    public Folder(ResultSet rs) throws SQLException {
        super(rs);
        flags = rs.getInt("flags");
        use = rs.getInt("use");
        unreadCount = rs.getInt("unreadCount");
    }

    /** The folder's account; null when it has none or it cannot be read. */
    public Account getAccount() {
        // A read failure is logged and becomes null, so a caller cannot tell it from a folder
        // without an account.
        try {
            return account.get();
        } catch (ActiveRecordException e) {
            FolderEntry.logger.warning("", e);
            return null;
        }
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setFavorite(boolean favorite) {
        if (favorite) {
            flags |= FLAG_FAVORITE;
        } else {
            flags &= ~FLAG_FAVORITE;
        }
    }

    public Association.Many<FolderEntry> getMessages() {
        return folderEntries;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /** Recounts the entries that are neither read nor deleted and stores the count if it changed. */
    void updateUnreadCount() throws ActiveRecordException {
        // An unsaved folder has no stored entries to count, so its count stays as it is.
        if (isNewRecord()) {
            return;
        }
        // An entry is unread only when both FLAG_READ and FLAG_DELETED are clear. Flags 0x2
        // (outgoing) count; 0x101 and 0x1 do not.
        int count = ActiveRecord.count(folderEntries.sqlAll().where("(flags & ?) = 0 AND (flags & ?) = 0",
                FolderEntry.FLAG_READ, FolderEntry.FLAG_DELETED));
        // The folder is written only when the count changed. Every entry save calls this, so
        // unchanged counts cost no write.
        if (count != unreadCount) {
            unreadCount = count;
            update(new String[] { "unreadCount" });
        }
    }

    public Association.One<Folder> getParentField() {
        return parent;
    }

    public Association.Many<Folder> getChildrenField() {
        return children;
    }

    public Folder getParent() throws ActiveRecordException {
        return parent.get();
    }

    public void addChild(Folder child) throws ActiveRecordException {
        children.push(child);
    }

    public void addChild(Folder child, Batch b) throws ActiveRecordException {
        // Same as addChild(Folder), but the change goes into batch b.
        children.push(b, child);
    }
}
