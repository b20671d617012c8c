package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.util.DebugLogger;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

/**
 * One entry of an address book (local, SIM, or an account's contact set). A contact belongs to
 * exactly one Person once it is saved through saveAndAutoLink or postProcess: either a person of
 * its own, or, when auto-linking finds a person with the same first and last name, that person.
 * The person's primary contact gives it its name and picture (Person.updateDetails).
 */
public class Contact extends ActiveRecordBase implements Annotation.Backup {

    /** Record format version; data migration reworks contacts stored before 18 and 19. */
    private static final long serialVersionUID = 19L;

    public static final DebugLogger logger = new DebugLogger(Contact.class);

    public static final Relationship<ContactSet> contactSetRelationship = Relationship.belongsTo(ContactSet.class);
    public static final Relationship<Person> personRelationship = Relationship.belongsTo(Person.class);

    /** Versions 18 and 19 change data only (DataMigration does it); new fields get their columns. */
    public static void handleMigration(Migration<Contact> migration) throws ActiveRecordException {
        migration.automaticAddColumns();
    }

    /** While set, new contacts always get a person of their own (used by data migration). */
    public static boolean DISABLE_AUTOLINK = false;

    /** Where contact pictures are written; the setting pim.contacts.pictureDir overrides it. */
    public static final String PICTURE_DIR = System.getProperty("pim.contacts.pictureDir", "dbdata/contacts/pictures");

    public enum PictureType {
        SQUARE, BIG
    }

    /** A picture file of a contact: its path and whether it is the list (square) or full picture. */
    public static class ContactPicture {
        private String path;
        private final PictureType type;

        ContactPicture(String path, PictureType type) {
            this.path = path;
            this.type = type;
        }

        public String getPath() {
            return path;
        }

        public PictureType getType() {
            return type;
        }

        /** Deletes the file and forgets the path; setPicturePath then removes it from the contact. */
        public void clear() {
            if (path != null) {
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }
            }
            path = null;
        }
    }

    protected String syncSource;
    protected String prefix;
    protected String firstName;
    protected String displayName;
    protected String middleName;
    protected String lastName;
    protected String suffix;
    protected String nickname;
    protected String companyName;
    protected String jobTitle;
    protected String deptName;
    protected String category;
    protected String displayText;
    protected int birthday = LocalDate.nullDateInt;
    protected int anniversary = LocalDate.nullDateInt;
    protected String spouse;
    protected String notes;
    protected String pictureLoc;
    protected String pictureLocSquare;
    protected String pictureLocBig;
    protected String imAvatarLoc;
    protected int imAvailability = IMPresence.NO_PRESENCE;
    protected boolean isPrimary;
    protected String appId;
    static Annotation._Sync _sync_backupID;
    private long backupID;

    private transient boolean personDirty;
    private transient boolean autoLinkPending;
    private transient Person personOnDelete;

    private Association.One<Person> person = belongsTo(personRelationship);
    private Association.One<ContactSet> contactSet = belongsTo(contactSetRelationship);
    private Association.Many<ContactPoint> contactPoints = hasMany(ContactPoint.class, Relationship.Option.DEPENDENT_DELETE);
    private Association.Many<Location> physicalAddresses = hasMany(Location.class, Relationship.Option.DEPENDENT_DELETE);
    private Association.Many<ContactUrl> urls = hasMany(ContactUrl.class, Relationship.Option.DEPENDENT_DELETE);
    private Association.Many<CustomContactField> customFields = hasMany(CustomContactField.class, Relationship.Option.DEPENDENT_DELETE);

    public Contact() {
        // as the account models do: a record made on this device gets its backup id when it is made
        backupID = System.nanoTime();
    }

    public Contact(String syncSource) {
        this();
        this.syncSource = syncSource;
    }

    /** Fields by reflection; a birthday or anniversary given as "yyyy-mm-dd" text is stored as its date. */
    @Override
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        for (String key : new String[] { "birthday", "anniversary" }) {
            Object value = jsonObject.opt(key);
            if (value instanceof String) {
                LocalDate date = ((String) value).length() == 0 ? LocalDate.nullDate : new LocalDate((String) value);
                try {
                    jsonObject.put(key, (int) LocalDate.getLocalDateAsLong(date));
                } catch (org.json.JSONException e) {
                    throw new ActiveRecordException(e);
                }
            }
        }
        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
    }

    public Contact(ResultSet rs) throws SQLException {
        syncSource = rs.getString("syncSource");
        prefix = rs.getString("prefix");
        firstName = rs.getString("firstName");
        middleName = rs.getString("middleName");
        lastName = rs.getString("lastName");
        suffix = rs.getString("suffix");
        nickname = rs.getString("nickname");
        companyName = rs.getString("companyName");
        jobTitle = rs.getString("jobTitle");
        deptName = rs.getString("deptName");
        category = rs.getString("category");
        displayText = rs.getString("displayText");
        birthday = rs.getInt("birthday");
        anniversary = rs.getInt("anniversary");
        spouse = rs.getString("spouse");
        notes = rs.getString("notes");
        pictureLoc = rs.getString("pictureLoc");
        pictureLocSquare = rs.getString("pictureLocSquare");
        pictureLocBig = rs.getString("pictureLocBig");
        imAvatarLoc = rs.getString("imAvatarLoc");
        imAvailability = rs.getInt("imAvailability");
        isPrimary = rs.getBoolean("isPrimary");
        appId = rs.getString("appId");
        backupID = rs.getLong("backupID");
    }

    // ---------------------------------------------------------------- associations

    public Association.Many<ContactPoint> getContactPoints() {
        return contactPoints;
    }

    public Association.Many<Location> getPhysicalAddresses() {
        return physicalAddresses;
    }

    public Association.Many<ContactUrl> getUrls() {
        return urls;
    }

    public Association.Many<CustomContactField> getCustomFields() {
        return customFields;
    }

    public Association.One<ContactSet> getContactSet() {
        return contactSet;
    }

    public ContactSet getAssociatedSet() throws ActiveRecordException {
        return contactSet.get();
    }

    public Person getPerson() throws ActiveRecordException {
        return person.get();
    }

    /** Where new addresses of this contact go; sources that hold addresses as text override it. */
    public Class<? extends Location> getPreferredAddressFormat() {
        return Location.class;
    }

    /** The kind of source the contact came from (e.g. "yahoo", "eas", "IM"). */
    public String getSyncSource() {
        return syncSource;
    }

    /** Deletes every associate of the association in the batch. */
    public static void deleteAssociates(Batch b, Association.Many<? extends ActiveRecordBase> assoc) throws ActiveRecordException {
        for (ActiveRecordBase r : assoc.getAll()) {
            r.delete(b);
        }
    }

    /** Deletes the associates that are of the given class (or a subclass of it). */
    public static void deleteAssociatesByType(Batch b, Association.Many<? extends ActiveRecordBase> assoc, Class<?> clazz)
            throws ActiveRecordException {
        for (ActiveRecordBase r : assoc.getAll()) {
            if (clazz.isInstance(r)) {
                r.delete(b);
            }
        }
    }

    // ---------------------------------------------------------------- person linking

    public boolean isPrimary() {
        return isPrimary;
    }

    /** Marks the person for a refresh of its details when this contact is next saved. */
    public void setPersonDirty() {
        personDirty = true;
    }

    /** Saves now and links the contact to a person (see the class comment). */
    public void saveAndAutoLink() throws ActiveRecordException {
        autoLinkPending = true;
        save();
    }

    /** Saves in the batch; the contact is linked to a person when the batch writes it. */
    public void saveAndAutoLink(Batch b) throws ActiveRecordException {
        autoLinkPending = true;
        save(b);
    }

    @Override
    public void afterSave() throws ActiveRecordException {
        super.afterSave();
        if (autoLinkPending) {
            autoLinkPending = false;
            if (getPerson() == null) {
                autoLink();
                return;
            }
        }
        if (personDirty) {
            personDirty = false;
            Person p = getPerson();
            if (p != null) {
                p.updateDetails(null);
            }
        }
    }

    /**
     * Links the stored contact to the person of another contact with the same first and last
     * name (ignoring case), or to a new person of its own when none matches or auto-linking is
     * off.
     */
    void autoLink() throws ActiveRecordException {
        Person match = null;
        if (!DISABLE_AUTOLINK && notEmpty(firstName) && notEmpty(lastName)) {
            Contact other = ActiveRecord.findFirst(Sql.all(Contact.class).where(
                    "id != ? AND lower(firstName) = lower(?) AND lower(lastName) = lower(?) AND "
                    + personRelationship.getForeignKeyColumnName() + " IS NOT NULL",
                    getId(), firstName.trim(), lastName.trim()));
            if (other != null) {
                match = other.getPerson();
            }
        }
        if (match == null) {
            createOwnPerson();
        } else {
            isPrimary = false;
            person.set(match);
            update(new String[] { "isPrimary" });
            match.onAddContact();
        }
    }

    private void createOwnPerson() throws ActiveRecordException {
        Person p = new Person();
        p.copyDetailsFromPrimary(this);
        p.save();
        isPrimary = true;
        person.set(p);
        update(new String[] { "isPrimary" });
        p.fixupPerson();
    }

    /**
     * Moves the contact to the given person. The person it leaves is deleted when it has no other
     * contact, else refreshed (with a new primary if this one was primary).
     */
    public void linkToPerson(Person target) throws ActiveRecordException, InvalidContactConfigurationException {
        if (target == null) {
            throw new InvalidContactConfigurationException("contact " + getId() + " cannot be linked to no person");
        }
        Person old = getPerson();
        if (old != null && old.getId() == target.getId()) {
            return;
        }
        boolean wasPrimary = isPrimary;
        isPrimary = false;
        person.set(target);
        update(new String[] { "isPrimary" });
        target.fixupPerson();
        leavePerson(old, wasPrimary);
    }

    /** Gives the contact a person of its own again. */
    public void breakLinks() throws ActiveRecordException {
        Person old = getPerson();
        if (old != null && old.getContacts().countAll() <= 1) {
            return;
        }
        boolean wasPrimary = isPrimary;
        createOwnPerson();
        leavePerson(old, wasPrimary);
    }

    private void leavePerson(Person old, boolean wasPrimary) throws ActiveRecordException {
        if (old == null) {
            return;
        }
        List<Contact> rest = old.getContacts().getAll();
        if (rest.isEmpty()) {
            old.delete();
            return;
        }
        if (wasPrimary) {
            Contact next = rest.get(0);
            next.isPrimary = true;
            next.update(new String[] { "isPrimary" });
        }
        old.fixupPerson();
    }

    /** Makes this contact the one that gives its person name and picture. */
    public void setAsPrimary() throws ActiveRecordException {
        Person p = getPerson();
        if (p == null) {
            return;
        }
        for (Contact c : p.getContacts().getAll()) {
            if (c.isPrimary && c.getId() != getId()) {
                c.isPrimary = false;
                c.update(new String[] { "isPrimary" });
            }
        }
        isPrimary = true;
        update(new String[] { "isPrimary" });
        p.updateDetails(null);
    }

    /**
     * When the contact goes, its person goes too if no other contact is left, else the person is
     * refreshed from the remaining contacts. The person is taken before the delete unlinks it.
     */
    @Override
    public void beforeDelete() throws ActiveRecordException {
        super.beforeDelete();
        personOnDelete = getPerson();
    }

    @Override
    public void afterDelete() throws ActiveRecordException {
        super.afterDelete();
        Person p = personOnDelete;
        personOnDelete = null;
        if (p != null) {
            leavePerson(p, isPrimary);
        }
    }

    /**
     * Links every stored contact that has no person yet (contacts written in batches by the sync
     * engines). With notify, listeners of Contact and Person are told to refresh.
     */
    public static void postProcess(boolean notify) throws ActiveRecordException {
        List<Contact> unlinked = ActiveRecord.find(Sql.all(Contact.class).where(Sql.whereNone(personRelationship)));
        for (Contact c : unlinked) {
            c.autoLink();
        }
        if (notify) {
            Database.notifyClassRefreshEvent(Contact.class);
            Database.notifyClassRefreshEvent(Person.class);
        }
    }

    // ---------------------------------------------------------------- IM presence

    public int getIMAvailability() {
        return imAvailability;
    }

    public void setIMAvailability(int availability) {
        this.imAvailability = availability;
    }

    public String getImAvatarLoc() {
        return imAvatarLoc;
    }

    /** Takes the best availability (and its avatar) among the contact's IM names. */
    void refreshIMAvailability() throws ActiveRecordException {
        int best = IMPresence.NO_PRESENCE;
        String avatar = null;
        for (ContactPoint cp : contactPoints.getAll()) {
            if (cp instanceof IMName) {
                IMName im = (IMName) cp;
                if (im.getAvailability() < best) {
                    best = im.getAvailability();
                    avatar = im.getAvatarLocation();
                }
            }
        }
        if (best != imAvailability || (avatar != null && !avatar.equals(imAvatarLoc))) {
            imAvailability = best;
            if (avatar != null) {
                imAvatarLoc = avatar;
            }
            update(new String[] { "imAvailability", "imAvatarLoc" });
            Person p = getPerson();
            if (p != null) {
                p.updateDetails(null);
            }
        }
    }

    // ---------------------------------------------------------------- pictures

    /** The file for the list (square) picture. */
    public ContactPicture generatePicturePath() {
        return generatePicturePath(PictureType.SQUARE);
    }

    public ContactPicture generatePicturePath(PictureType type) {
        return generatePicturePath(type, false);
    }

    /**
     * The file for a picture of the given type: the current one, or with forceNew (or when there
     * is none) a new file name under the picture directory.
     */
    public ContactPicture generatePicturePath(PictureType type, boolean forceNew) {
        String current = type == PictureType.BIG ? pictureLocBig : pictureLocSquare;
        if (!forceNew && current != null && current.length() > 0) {
            return new ContactPicture(current, type);
        }
        File dir = new File(PICTURE_DIR);
        dir.mkdirs();
        String name = (isNewRecord() ? "new" : getIdAsString()) + "_" + type.name().toLowerCase() + "_"
                + System.currentTimeMillis() + ".jpg";
        return new ContactPicture(new File(dir, name).getPath(), type);
    }

    /** Stores the picture's path (null removes the picture of that type). */
    public void setPicturePath(ContactPicture picture) {
        if (picture.getType() == PictureType.BIG) {
            pictureLocBig = picture.getPath();
        } else {
            pictureLoc = picture.getPath();
            pictureLocSquare = picture.getPath();
        }
        personDirty = true;
    }

    /** The stored path of the picture of the given type, or null. */
    public String getPic(PictureType type) {
        return type == PictureType.BIG ? pictureLocBig : pictureLocSquare;
    }

    /** Removes the picture of the given type and its file. */
    public void clearPicture(PictureType type) {
        ContactPicture cp = generatePicturePath(type);
        cp.clear();
        setPicturePath(cp);
    }

    public String getPictureLoc() {
        return pictureLoc;
    }

    public String getPictureLocSquare() {
        return pictureLocSquare;
    }

    public String getPictureLocBig() {
        return pictureLocBig;
    }

    // ---------------------------------------------------------------- names

    /** "prefix first middle last suffix" with empty parts left out; else the company or display text. */
    public String generateFullName() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { prefix, firstName, middleName, lastName, suffix }) {
            if (notEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.trim());
            }
        }
        if (sb.length() == 0) {
            if (notEmpty(companyName)) {
                return companyName.trim();
            }
            if (notEmpty(displayText)) {
                return displayText.trim();
            }
        }
        return sb.toString();
    }

    /**
     * Splits a full name into first, middle and last name: one word is the first name, the last
     * word is the last name and the words between are the middle name.
     */
    public void setFullName(String name) {
        firstName = null;
        middleName = null;
        lastName = null;
        if (name == null || name.trim().length() == 0) {
            return;
        }
        String[] words = name.trim().split("\\s+");
        firstName = words[0];
        if (words.length > 1) {
            lastName = words[words.length - 1];
        }
        if (words.length > 2) {
            StringBuilder middle = new StringBuilder();
            for (int i = 1; i < words.length - 1; i++) {
                if (middle.length() > 0) {
                    middle.append(' ');
                }
                middle.append(words[i]);
            }
            middleName = middle.toString();
        }
    }

    static boolean notEmpty(String s) {
        return s != null && s.trim().length() > 0;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getSpouse() {
        return spouse;
    }

    public void setSpouse(String spouse) {
        this.spouse = spouse;
    }

    /** The birthday, or null when none is set. */
    public LocalDate getBirthday() {
        return birthday == LocalDate.nullDateInt ? null : new LocalDate(birthday);
    }

    public void setBirthday(LocalDate date) {
        birthday = (int) LocalDate.getLocalDateAsLong(date);
    }

    public LocalDate getAnniversary() {
        return anniversary == LocalDate.nullDateInt ? null : new LocalDate(anniversary);
    }

    public void setAnniversary(LocalDate date) {
        anniversary = (int) LocalDate.getLocalDateAsLong(date);
    }

    /** The id the creating application gave the contact. */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getBackupID() {
        return backupID;
    }

    public void setBackupID(long backupID) {
        this.backupID = backupID;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
