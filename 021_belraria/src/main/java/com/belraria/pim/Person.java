/*
 * Models a person record that merges one or more Contact rows into one displayable entry, storing
 * names, picture locations, ringtones, presence and a sort key in its own table. The contact hooks
 * fixupPerson, onAddContact and onRemoveContact call updateDetails (onRemoveContact only after a
 * successful decrement). updateDetails copies fields from the primary contact, fills gaps from the
 * other contacts, recomputes sortKeyIntl and saves. getSortKeyForValues builds keys; beforeCreate
 * and updateDetails apply it to one record, and resetSortOrder applies it to every row.
 * handleMigration upgrades older schemas step by step, and the static pictureUpdater hook is told
 * about picture changes for records that have a launcherId.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.DebugLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public final class Person extends ActiveRecordBase implements Annotation.Backup {

    private static final long serialVersionUID = 5L;

    public static final String SORT_FIRST_LAST = "FIRST_LAST";
    public static final String SORT_LAST_FIRST = "LAST_FIRST";
    public static final String SORT_COMPANY_FIRST_LAST = "COMPANY_FIRST_LAST";
    public static final String SORT_COMPANY_LAST_FIRST = "COMPANY_LAST_FIRST";

    public static final DebugLogger logger = new DebugLogger(Person.class);
    /**
     * Optional static hook shared by every Person; setPictureLoc calls it only when the picture
     * value changes and launcherId is non-null.
     */
    public static PersonPictureUpdater pictureUpdater = null;

    /**
     * Receives the launcher id and the new picture location, which is null when a picture is
     * cleared.
     */
    public interface PersonPictureUpdater {
        void updatePersonPicture(String launcherId, String pictureLoc);
    }

    public static final String whitelist[] = {
        "ringtoneLoc",
        "messagingRingtoneLoc",
        "ringtoneName",
        "messagingRingtoneName",
        "reminder",
        "launcherId",
    };

    // Fields
    private String prefix;
    private String firstName;
    private String middleName;
    private String lastName;
    private String nickname;
    private String suffix;
    private String companyName;
    private String pictureLoc;
    private String pictureLocSquare;
    private String pictureLocBig;
    private String ringtoneLoc;
    private String messagingRingtoneLoc;
    private String ringtoneName;
    private String messagingRingtoneName;
    /**
     * Starts at 1 for a fresh record; fixupPerson and decrementContactCount overwrite it with the
     * count of stored contacts.
     */
    private int contactCount = 1;
    private String displayText;
    private boolean isVIP;
    private boolean isMe;
    private String launcherId;
    static Annotation._Sync _sync_backupID;
    private long backupID;
    /**
     * No method here recomputes this key; migration step 5 seeded sortKeyIntl from it.
     */
    private String sortKey = DEFAULT_SORT_KEY;

    // Key for entries without a usable name; the single-character form
    // prefixes keys that don't start with a letter.
    static final String DEFAULT_SORT_KEY = "\ufad7\ufad7";
    static final String NUMERIC_SORT_KEY = "\ufad7";

    static final String SORT_KEY_SEPARATOR = "\t";

    /**
     * Built by getSortKeyForValues; it is the column getIndices reports, matching the index that
     * migration step 5 creates.
     */
    private String sortKeyIntl = DEFAULT_SORT_KEY;
    static Annotation._LocalizedSecondary _localized_secondary_sortKeyIntl;

    /**
     * Presence value taken from the primary contact, then lowered by updateDetails to the smallest
     * value any other contact reports.
     */
    private int imAvailability = 6;
    private String reminder;

    // has-many associations
    private Association.Many<Contact> contacts = hasMany(Contact.class);

    public Person() {
        backupID = 0;
    }

    /**
     * Reads the current row by column name, so every listed column must exist in the result set;
     * getInt and getBoolean turn SQL NULL into 0 and false.
     */
    public Person(ResultSet rs) throws SQLException {
        this();
        firstName = rs.getString("firstName");
        middleName = rs.getString("middleName");
        lastName = rs.getString("lastName");
        nickname = rs.getString("nickname");
        prefix = rs.getString("prefix");
        suffix = rs.getString("suffix");
        companyName = rs.getString("companyName");
        pictureLoc = rs.getString("pictureLoc");
        pictureLocSquare = rs.getString("pictureLocSquare");
        pictureLocBig = rs.getString("pictureLocBig");
        ringtoneLoc = rs.getString("ringtoneLoc");
        messagingRingtoneLoc = rs.getString("messagingRingtoneLoc");
        ringtoneName = rs.getString("ringtoneName");
        messagingRingtoneName = rs.getString("messagingRingtoneName");
        contactCount = rs.getInt("contactCount");
        displayText = rs.getString("displayText");
        isVIP = rs.getBoolean("isVIP");
        isMe = rs.getBoolean("isMe");
        launcherId = rs.getString("launcherId");
        backupID = rs.getLong("backupID");
        sortKey = rs.getString("sortKey");
        sortKeyIntl = rs.getString("sortKeyIntl");
        imAvailability = rs.getInt("imAvailability");
        reminder = rs.getString("reminder");
    }

    /**
     * The removals below change the caller's JSONObject, so those keys are gone from it after this
     * call.
     */
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        if (jsonObject == null) {
            // nothing to set
            return;
        }

        // imAvailability is computed from the contacts, not taken from input
        jsonObject.remove("imAvailability");

        if (creatingOnRestore) {
            // contactCount is recomputed from the contacts, so don't restore it
            jsonObject.remove("contactCount");
        }

        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
    }

    @Override
    public JSONObject toJSONObject() {
        // Starts from the base serialization, then drops both sort keys, the isMe and isVIP flags,
        // and backupID, so none of these appear in the output.
        JSONObject json = super.toJSONObject();
        json.remove("sortKey");
        json.remove("sortKeyIntl");
        json.remove("isMe");
        json.remove("isVIP");
        json.remove("backupID");

        return json;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Class methods, for migrating and main database manipulations
    // ///////////////////////////////////////////////////////////////////////////
    private static boolean handlingMigration = false;

    /**
     * Applies each schema step whose version is above oldVersion, in ascending order. A database
     * at version 1 runs steps 3, 4 and 5 and then the reset; one at version 3 runs only steps 4
     * and 5.
     */
    public static void handleMigration(Migration<Person> migration) throws ActiveRecordException {
        final long oldVersion = migration.getOldVersion();
        if (oldVersion < 2) {
            if (handlingMigration) {
                return;
            }
        }

        if (oldVersion < 3) {
            final Database database = migration.getDatabase();
            final String tableName = ActiveRecord.tableName(Person.class);

            Batch batch = Batch.create(database);
            // Adds the square picture column; existing rows stay empty there until step 4 fills
            // them.
            batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN pictureLocSquare TEXT",
                           new Object[0]);
            batch.execute();
        }

        if (oldVersion < 4) {
            // Copies each existing picture location into the new square column, so getPictureLoc,
            // which reads the square field, still returns a picture for old rows.
            String updateSquare = "UPDATE com_belraria_pim_Person SET pictureLocSquare = pictureLoc";
            Batch b = Batch.create();
            b.sqlWrite(updateSquare, new Object[0]);
            b.execute();
        }

        if (oldVersion < 5) {
            Batch batch = Batch.create();
            // The localized collation is added only when not hosted; hosted databases get a plain
            // TEXT column.
            if (!ConfigRoot.isHosted()) {
                batch.sqlWrite("ALTER TABLE com_belraria_pim_Person ADD COLUMN sortKeyIntl TEXT COLLATE LOCALIZED_SECONDARY",
                               new Object[0]);
            } else {
                batch.sqlWrite("ALTER TABLE com_belraria_pim_Person ADD COLUMN sortKeyIntl TEXT", new Object[0]);
            }

            // set existing rows to have sortKeyIntl = sortKey
            batch.sqlWrite("UPDATE com_belraria_pim_Person SET sortKeyIntl = sortKey", new Object[0]);

            // replace the old key prefixes with the current default and numeric prefixes
            batch.sqlWrite("UPDATE com_belraria_pim_Person SET sortKeyIntl = '\ufad7\ufad7' || substr(sortKey, 4) WHERE sortKey LIKE '\ufffd\ufffd\ufffd%'",
                            new Object[0]);

            // Runs after the previous statement and excludes its rows, so keys with the
            // three-character prefix keep their two-character replacement. SQL substr counts from
            // 1, so substr(sortKey, 4) drops three characters and substr(sortKey, 2) drops one.
            batch.sqlWrite("UPDATE com_belraria_pim_Person SET sortKeyIntl = '\ufad7' || substr(sortKey, 2) WHERE sortKey LIKE '\ufffd%' AND sortKey NOT LIKE '\ufffd\ufffd\ufffd%'",
                            new Object[0]);

            // change index from sortKey to sortKeyIntl
            batch.sqlWrite("DROP INDEX sortKey_idx_com_belraria_pim_Person", new Object[0]);
            // getIndices reports this same column.
            batch.sqlWrite("CREATE INDEX sortKeyIntl_idx_com_belraria_pim_Person ON com_belraria_pim_Person (sortKeyIntl)",
                            new Object[0]);
            batch.execute();
        }

        // The sort order reset writes sortKeyIntl, so it runs once the version-5 step has added it.
        if (oldVersion < 2) {
            // Recomputes every key with the app's current order; the flag makes any nested call
            // for a version below 2 return early.
            handlingMigration = true;
            resetSortOrder(ContactsPrefs.getInstance().getAppSortOrder());
            handlingMigration = false;
        }
    }

    /**
     * Declares sortKeyIntl as the only indexed column.
     */
    public static List<String> getIndices() {
        List<String> l = new ArrayList<String>();
        l.add("sortKeyIntl");
        return l;
    }

    public static Person getMe() throws ActiveRecordException {
        // beforeSave calls this repeatedly and stops when it yields no flagged row.
        return ActiveRecord.findFirst(Sql.all(Person.class).where("isMe"));
    }

    @Override
    public void beforeSave() throws ActiveRecordException {
        if (isMe) {
            // Each pass clears the flag on the record getMe returns and writes only that column;
            // the loop ends when getMe finds no flagged row.
            for (Person prevMe = getMe(); prevMe != null; prevMe = getMe()) {
                // Need to find all the other isMe's and update them.
                prevMe.isMe = false;
                prevMe.update(new String[] { "isMe" });
            }
        }
    }

    @Override
    public void beforeCreate() throws ActiveRecordException {
        // Fills sortKeyIntl before the first insert, so new rows are ordered without waiting for
        // updateDetails.
        updateSortKey();
    }

    /**
     * Null inputs count as empty, and every part is trimmed and followed by a tab before the whole
     * key is upper-cased. Example: LAST_FIRST with first "Ann" and last "Lee" gives "LEE\tANN\t".
     * COMPANY_FIRST_LAST with company "Acme" and first "Bo" gives "ACME\tBO\t".
     */
    public static String getSortKeyForValues(String order, String firstName, String lastName,
            String companyName, String displayText) {
        StringBuilder sortKey = new StringBuilder();
        firstName = firstName == null ? "" : firstName.trim();
        lastName = lastName == null ? "" : lastName.trim();
        companyName = companyName == null ? "" : companyName.trim();
        displayText = displayText == null ? "" : displayText.trim();

        boolean appendedCompany = false;
        // Company orders always start with the company, or with the default key when the company
        // is blank, so entries without a company group together.
        if (SORT_COMPANY_FIRST_LAST.equals(order) || SORT_COMPANY_LAST_FIRST.equals(order)) {
            if (companyName.length() == 0) {
                sortKey.append(DEFAULT_SORT_KEY).append(SORT_KEY_SEPARATOR);
            } else {
                sortKey.append(companyName).append(SORT_KEY_SEPARATOR);
            }
            appendedCompany = true;
        }

        // Names take precedence; with both names empty, the company, then the display text, then
        // the default key is used. If a name is present but the order matches none of the four
        // constants, nothing is appended and the result is empty.
        if (firstName.length() > 0 || lastName.length() > 0) {
            if (SORT_FIRST_LAST.equals(order) || SORT_COMPANY_FIRST_LAST.equals(order)) {
                if (firstName.length() > 0) {
                    sortKey.append(firstName).append(SORT_KEY_SEPARATOR);
                }
                if (lastName.length() > 0) {
                    sortKey.append(lastName).append(SORT_KEY_SEPARATOR);
                }
            } else if (SORT_LAST_FIRST.equals(order) || SORT_COMPANY_LAST_FIRST.equals(order)) {
                if (lastName.length() > 0) {
                    sortKey.append(lastName).append(SORT_KEY_SEPARATOR);
                }
                if (firstName.length() > 0) {
                    sortKey.append(firstName).append(SORT_KEY_SEPARATOR);
                }
            }
        } else if (companyName.length() > 0) {
            // Prevents appending the company twice when a company order already added it.
            if (!appendedCompany) {
                sortKey.append(companyName).append(SORT_KEY_SEPARATOR);
                appendedCompany = true;
            }
        } else if (displayText.length() > 0) {
            sortKey.append(displayText).append(SORT_KEY_SEPARATOR);
        } else {
            sortKey.append(DEFAULT_SORT_KEY).append(SORT_KEY_SEPARATOR);
        }

        String sk = sortKey.toString();
        // Only non-empty keys are checked. Example: display text "42" gives "42\t", whose first
        // code point is not a letter, so the result becomes the numeric prefix followed by "42\t".
        if (sk.length() > 0 && !DEFAULT_SORT_KEY.equals(sk) && !Character.isLetter(sk.codePointAt(0))) {
            // keys that don't start with a letter get the numeric prefix
            sk = NUMERIC_SORT_KEY + sk;
        }

        return sk.toUpperCase();
    }

    /**
     * Recomputes sortKeyIntl for every Person in pages of 100, reading only the name fields and
     * the current key, and queues an update only for rows whose key differs. It returns the total
     * row count, not the number changed. Example: 250 rows are read at offsets 0, 100 and 200.
     */
    public static int resetSortOrder(String order) throws ActiveRecordException {
        final SqlFind<Person> baseQuery = Sql.all(Person.class);
        final SqlFind<ActiveRecordSlice> sliceQuery = baseQuery.slices("firstName",
                "lastName", "companyName", "displayText", "sortKeyIntl");

        // update in chunks of 100 people, collecting the writes in one auto-executing batch
        int count = ActiveRecord.count(baseQuery);
        int offset = 0;
        int limit = 100;
        Batch b = new Batch();
        // The explicit execute after the loop sends any writes still queued in this batch.
        b.autoExecute(true);
        while (offset < count) {
            final List<ActiveRecordSlice> people = ActiveRecord.find(sliceQuery.limit(offset, limit));
            for (ActiveRecordSlice personSlice : people) {
                String oldKey = (String) personSlice.getField("sortKeyIntl");
                String sortKey = getSortKeyForValues(order, (String) personSlice.getField("firstName"),
                        (String) personSlice.getField("lastName"), (String) personSlice
                                .getField("companyName"), (String) personSlice.getField("displayText"));
                if (!sortKey.equals(oldKey)) {
                    ActiveRecord.update(b, Sql.all(Person.class).where("id = ?", personSlice.getId()),
                                        "sortKeyIntl = ?", sortKey);
                }
            }
            // Advances by the rows actually returned rather than by the limit.
            offset += people.size();
        }
        b.execute();

        return count;
    }

    /**
     * Recomputes sortKeyIntl from the current fields using the app-wide order. If ContactsPrefs
     * cannot be read, the exception is printed and the old key stays. changed starts true and is
     * never cleared, so callers always treat the key as changed.
     */
    private boolean updateSortKey() {
        boolean changed = true;

        ContactsPrefs cp;
        try {
            cp = ContactsPrefs.getInstance();

            sortKeyIntl = getSortKeyForValues(cp.getAppSortOrder(),
                    firstName, lastName, companyName, displayText);
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return changed;
    }

    /**
     * When the primary contact has no picture (null or empty), its IM avatar is used instead,
     * separately for the normal and square locations. setPictureLoc here may notify
     * pictureUpdater.
     */
    void copyDetailsFromPrimary(Contact primary) {
        setFirstName(primary.getFirstName());
        setMiddleName(primary.getMiddleName());
        setLastName(primary.getLastName());
        setNickname(primary.getNickname());
        setPrefix(primary.getPrefix());
        setSuffix(primary.getSuffix());
        setCompanyName(primary.getCompanyName());

        String pictureLoc = primary.getPictureLoc();
        if (pictureLoc == null || pictureLoc.length() == 0) {
            pictureLoc = primary.getImAvatarLoc();
        }
        setPictureLoc(pictureLoc);

        String pictureLocSquare = primary.getPictureLocSquare();
        if (pictureLocSquare == null || pictureLocSquare.length() == 0) {
            pictureLocSquare = primary.getImAvatarLoc();
        }
        setPictureLocSquare(pictureLocSquare);

        setPictureLocBig(primary.getPictureLocBig());

        // Assigned directly, replacing any earlier lower value; updateDetails then lowers it again
        // from the other contacts.
        imAvailability = primary.getIMAvailability();

        setDisplayText(primary.getDisplayText());
    }

    public int getIMAvailability() {
        return imAvailability;
    }

    public String getFirstName() {
        return firstName;
    }

    void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPictureLoc() {
        // Callers receive the square variant; getActualPictureLoc returns the stored pictureLoc.
        return getPictureLocSquare();
    }

    public String getActualPictureLoc() {
        return pictureLoc;
    }

    public String getPictureLocSquare() {
        return pictureLocSquare;
    }

    void setPictureLocSquare(String pictureLoc) {
        this.pictureLocSquare = pictureLoc;
    }

    /**
     * Returns early when the value is unchanged (both null, or equal), so the updater is not
     * notified; otherwise it notifies before storing the new value.
     */
    void setPictureLoc(String newPictureLoc) {
        if (newPictureLoc == null && pictureLoc == null) {
            return;
        }
        if (newPictureLoc != null && pictureLoc != null && this.pictureLoc.equals(newPictureLoc)) {
            return;
        }

        if (launcherId != null && pictureUpdater != null) {
            pictureUpdater.updatePersonPicture(launcherId, newPictureLoc);
        }

        this.pictureLoc = newPictureLoc;
    }

    public String getPictureLocBig() {
        return pictureLocBig;
    }

    void setPictureLocBig(String pictureLoc) {
        this.pictureLocBig = pictureLoc;
    }

    public boolean isVIP() {
        return isVIP;
    }

    public void setVIP(boolean isVIP) {
        this.isVIP = isVIP;
    }

    public boolean isMe() {
        return isMe;
    }

    /**
     * Does nothing when the flag is already set; other flagged records are cleared by beforeSave,
     * not here.
     */
    void setMe() throws ActiveRecordException {
        // writes the flag to the database right away
        if (isMe) {
            return;
        }
        isMe = true;
        update(new String[] { "isMe" });
    }

    public String getRingtoneLoc() {
        return ringtoneLoc;
    }

    void setRingtoneLoc(String ringtoneLoc) {
        this.ringtoneLoc = ringtoneLoc;
    }

    public String getMessagingRingtoneLoc() {
        return messagingRingtoneLoc;
    }

    void setMessagingRingtoneLoc(String messagingRingtoneLoc) {
        this.messagingRingtoneLoc = messagingRingtoneLoc;
    }

    void setRingtoneName(String ringtoneName) {
        this.ringtoneName = ringtoneName;
    }

    public String getRingtoneName() {
        return ringtoneName;
    }

    void setMessagingRingtoneName(String msgRingtoneName) {
        this.messagingRingtoneName = msgRingtoneName;
    }

    public String getMessagingRingtoneName() {
        return messagingRingtoneName;
    }

    public long getBackupID() {
        return backupID;
    }

    public void setBackupID(long backupID) {
        this.backupID = backupID;
    }

    public String getDisplayText() {
        return displayText;
    }

    void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    /**
     * A person counts as clipped when it merges more than one contact.
     */
    public boolean isClipped() {
        return contactCount > 1;
    }

    int getContactCount() {
        return contactCount;
    }

    void fixupPerson() throws ActiveRecordException {
        // update the contact count.
        contactCount = contacts.countAll();
        updateDetails(null);
    }

    void onAddContact() throws ActiveRecordException {
        // Increments in memory without recounting.
        contactCount++;
        updateDetails(null);
    }

    void onRemoveContact(final Contact toRemove) throws ActiveRecordException {
        // Details are refreshed only when the decrement succeeds; at a count of 1 or less, nothing
        // changes.
        if (decrementContactCount()) {
            updateDetails(toRemove);
        }
    }

    /**
     * Rebuilds the derived fields from the contacts and saves the record. The first contact
     * flagged primary is taken as primary; it and pendingRemoval, which is passed while a contact
     * is being removed, are dropped from the working list so that the fallback loops consider only
     * the other contacts. Errors are printed, not rethrown.
     */
    void updateDetails(Contact pendingRemoval) {
        Contact primary = null;
        try {
            List<Contact> list = contacts.getAll();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Contact c = (Contact) iterator.next();
                if (c.isPrimary()) {
                    primary = c;
                    break;
                }
            }
            if (null != primary) {
                list.remove(primary);
            }
            if (null != pendingRemoval) {
                list.remove(pendingRemoval);
            }

            if(primary != null) {
                copyDetailsFromPrimary(primary);
            }

            // if we don't have a picture (either via im or native), then let's
            // find one
            for (Iterator iterator1 = list.iterator(); iterator1.hasNext();) {
                Contact c = (Contact) iterator1.next();
                // Stops as soon as a picture is set, so the first remaining contact with a picture
                // or IM avatar wins.
                if(pictureLoc != null && pictureLoc.length() > 0) {
                    break;
                }
                String pictureloc = c.getPictureLoc();
                String iconloc = c.getImAvatarLoc();
                if (pictureloc != null && pictureloc.length() > 0) {
                    setPictureLoc(pictureloc);
                    setPictureLocSquare(c.getPictureLocSquare());
                } else if (iconloc != null && iconloc.length() > 0) {
                    setPictureLoc(iconloc);
                    setPictureLocSquare(iconloc);
                }
            }

            // we explicitly do not check nickname, because if it's the only
            // good part of the name, we don't really care
            if (!personHasGoodName(this)) {
                // Each contact with a good name overwrites the name parts; since the loop has no
                // break, the last qualifying contact in the list wins.
                for (Iterator iterator2 = list.iterator(); iterator2.hasNext();) {
                    Contact c = (Contact) iterator2.next();
                    if (!contactHasGoodName(c)) {
                        continue;
                    }
                    setFirstName(c.getFirstName());
                    setMiddleName(c.getMiddleName());
                    setLastName(c.getLastName());
                    setNickname(c.getNickname());
                    setPrefix(c.getPrefix());
                    setSuffix(c.getSuffix());
                }
            }

            // And the biggest picture we can find as well!
            for (Iterator iterator3 = list.iterator(); iterator3.hasNext();) {
                Contact c = (Contact) iterator3.next();
                // Stops once a big picture exists, so the first contact that supplies one wins.
                if(pictureLocBig != null && pictureLocBig.length() > 0) {
                    break;
                }
                String picBig = c.getPictureLocBig();
                if(picBig != null && picBig.length() > 0) {
                    setPictureLocBig(picBig);
                }
            }

            // And find the most active presence
            for (Iterator iterator4 = list.iterator(); iterator4.hasNext();) {
                Contact c = (Contact) iterator4.next();
                // Lower values replace higher ones. Example: a current value of 6 with contacts at
                // 4 and 2 ends at 2.
                if(c.getIMAvailability() < imAvailability) {
                    imAvailability = c.getIMAvailability();
                }
            }
            // Since updateSortKey returns true, the key column is written before the full save.
            if(updateSortKey()) {
                update(new String[] { "sortKeyIntl" });
            }

            save();
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
    }

    private boolean personHasGoodName(Person c) {
        return ((c.getFirstName() != null && c.getFirstName().indexOf('@') == -1) || (c.getLastName() != null && c
                .getLastName().indexOf('@') == -1));
    }

    private boolean contactHasGoodName(Contact c) {
        // Same rule as personHasGoodName, applied to a Contact.
        return ((c.getFirstName() != null && c.getFirstName().indexOf('@') == -1) || (c.getLastName() != null && c
                .getLastName().indexOf('@') == -1));
    }

    /**
     * Recounts from the association first; if that fails, it logs and keeps the cached count.
     * Example: 3 stored contacts become 2 and it returns true; 1 stays 1, a warning is logged and
     * it returns false.
     */
    private boolean decrementContactCount() {
        try {
            contactCount = contacts.countAll();
        } catch (ActiveRecordException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Couldn't get contact count, things could be out of whack:",
                        new Exception());
            }
        }

        boolean success = false;
        if (contactCount <= 1) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("bad contact count, stacktrace:", new Exception());
            }
        } else {
            contactCount--;
            success = true;
        }
        return success;
    }

    public void setLauncherId(String launcherId) {
        this.launcherId = launcherId;
    }

    public String getLauncherId() {
        return launcherId;
    }

    Association.Many<Contact> getContacts() {
        return contacts;
    }

    public String getMiddleName() {
        return middleName;
    }

    void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getNickname() {
        return nickname;
    }

    void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPrefix() {
        return prefix;
    }

    void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getReminder() {
        return reminder;
    }

    public void setReminder(String reminder) {
        this.reminder = reminder;
    }
}
