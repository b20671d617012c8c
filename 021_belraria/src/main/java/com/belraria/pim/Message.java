/*
 * Message keeps a message's persisted fields, which the ResultSet constructor fills from columns
 * of the same names. Its parts and recipients are associations declared on each instance. Every
 * role lookup reads all recipients through getAddressList and filters them in memory, so a read
 * failure looks the same as a message with no recipients. Each boolean state is one bit of the
 * flags word inherited from FolderEntry and is read and written through hasFlag and setFlag.
 * FLAG_READ, FLAG_OUTGOING and FLAG_ERROR come from that superclass too.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Relationship;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A message in a folder: mail (Email, with email set) or a chat/SMS/MMS message (RichMessage).
 * It has parts (body and attachments) and recipients, whose role says where the address stands:
 * ROLE_FROM, ROLE_TO, ROLE_CC, ROLE_BCC or ROLE_REPLY_TO. The state of a message is kept in the
 * flag bits below.
 */
public class Message extends FolderEntry {

    private static final long serialVersionUID = 1L;

    /**
     * These values are stored in Recipient.role, and getAddressList(int) compares against them by
     * equality.
     */
    public static final int ROLE_FROM = 0;
    public static final int ROLE_TO = 1;
    public static final int ROLE_CC = 2;
    public static final int ROLE_BCC = 3;
    public static final int ROLE_REPLY_TO = 4;

    /**
     * Each flag constant is a single distinct bit, not listed in numeric order, so any combination
     * can be set at once. A new flag needs a bit no other flag uses.
     */
    public static final int FLAG_ANSWERED = 0x8;
    public static final int FLAG_FORWARDED = 0x10;
    public static final int FLAG_FLAGGED = 0x20;
    public static final int FLAG_HAS_ATTACHMENT = 0x40;
    public static final int FLAG_MEETING_REQUEST = 0x2000;
    public static final int FLAG_MEETING_CANCEL = 0x200;
    public static final int FLAG_CAN_REPLY = 0x400;
    public static final int FLAG_MOVED = 0x1000;
    public static final int FLAG_TO_BE_MOVED = 0x800;
    public static final int FLAG_NOT_THREADABLE = 0x80;
    public static final int FLAG_TO_NON_BUDDY = 0x4000;
    public static final int FLAG_NEW = 0x8000;
    public static final int FLAG_INVISIBLE = 0x10000;
    public static final int FLAG_INVITATION = 0x80000;
    public static final int FLAG_INVITATION_ACCEPTED = 0x100000;
    public static final int FLAG_INVITATION_REJECTED = 0x200000;
    public static final int FLAG_TRANSIENT_AVAILABLE = 0x800000;
    public static final int FLAG_TRANSIENT_BUSY = 0x1000000;
    public static final int FLAG_TRANSIENT_OFFLINE = 0x2000000;
    /**
     * This is the mask of the three transient bits that isTransient tests together.
     */
    static final int TRANSIENT_FLAGS = FLAG_TRANSIENT_AVAILABLE | FLAG_TRANSIENT_BUSY | FLAG_TRANSIENT_OFFLINE;

    protected long timeStamp;
    protected String summary;
    protected String displayName;
    protected String messageText;
    protected int priority;
    protected String extraDetails;
    protected boolean email;

    /**
     * Both associations are made per instance by hasMany and carry the DEPENDENT_DELETE option.
     * All recipient reads and writes below go through recipients.
     */
    public Association.Many<Part> parts = hasMany(Part.class, Relationship.Option.DEPENDENT_DELETE);
    public Association.Many<Recipient> recipients = hasMany(Recipient.class, Relationship.Option.DEPENDENT_DELETE);

    public Message() {
    }

    /**
     * The superclass reads its own columns from the same row first. Then the fields declared here
     * are read by column name.
     */
    public Message(ResultSet rs) throws SQLException {
        super(rs);
        timeStamp = rs.getLong("timeStamp");
        summary = rs.getString("summary");
        displayName = rs.getString("displayName");
        messageText = rs.getString("messageText");
        priority = rs.getInt("priority");
        extraDetails = rs.getString("extraDetails");
        email = rs.getBoolean("email");
    }

    // ------------------------------------------------------------ fields

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** A null priority leaves it as it is. */
    public void setPriority(Integer priority) {
        // A null Integer keeps the current value, unlike the int overload, which always overwrites
        // it. A call with an int argument picks the int overload.
        if (priority != null) {
            this.priority = priority.intValue();
        }
    }

    public String getExtraDetails() {
        return extraDetails;
    }

    public void setExtraDetails(String extraDetails) {
        this.extraDetails = extraDetails;
    }

    // ------------------------------------------------------------ recipients

    public void addAddress(Recipient r) throws ActiveRecordException {
        recipients.push(r);
    }

    /**
     * The push goes through the given batch rather than straight through the association.
     */
    public void addAddress(Recipient r, Batch b) throws ActiveRecordException {
        recipients.push(b, r);
    }

    public void removeAddress(Recipient r) throws ActiveRecordException {
        recipients.remove(r);
    }

    /** All recipients; empty when they cannot be read. */
    public List<Recipient> getAddressList() {
        // An ActiveRecordException is logged and a new empty list is returned, so callers never
        // get null or the exception.
        try {
            return recipients.getAll();
        } catch (ActiveRecordException e) {
            logger.warning("", e);
            return new ArrayList<Recipient>();
        }
    }

    /** The recipients with the given role. */
    public List<Recipient> getAddressList(int role) {
        // This reads every recipient on each call and keeps the getAll order. For example,
        // recipients From A, To B and To C with role ROLE_TO give [B, C].
        List<Recipient> result = new ArrayList<Recipient>();
        for (Recipient r : getAddressList()) {
            if (r.getRole() == role) {
                result.add(r);
            }
        }
        return result;
    }

    /** The addresses of the other side of a chat: every recipient; chat message kinds narrow it. */
    public List<Recipient> getChatAddressList() {
        // The base message returns every recipient unfiltered, whatever its role.
        return getAddressList();
    }

    public List<Recipient> getFromAddressList() {
        return getAddressList(ROLE_FROM);
    }

    public List<Recipient> getToAddressList() {
        return getAddressList(ROLE_TO);
    }

    public List<Recipient> getCcAddressList() {
        return getAddressList(ROLE_CC);
    }

    public List<Recipient> getBccAddressList() {
        return getAddressList(ROLE_BCC);
    }

    public List<Recipient> getReplyToAddressList() {
        return getAddressList(ROLE_REPLY_TO);
    }

    /** The display name of the first recipient with the role, or null. */
    public String getDisplayName(int role) {
        // The first recipient with the role is taken in getAll order. The result is null when none
        // has that role or the read failed, and it can also be null when that recipient has no
        // display name.
        List<Recipient> list = getAddressList(role);
        return list.isEmpty() ? null : list.get(0).getDisplayName();
    }

    // ------------------------------------------------------------ flags

    public boolean isRead() {
        // Each getter and setter from here on touches only its own bit, through the inherited
        // hasFlag and setFlag.
        return hasFlag(FLAG_READ);
    }

    public void setRead(boolean read) {
        setFlag(FLAG_READ, read);
    }

    public boolean isOutgoing() {
        return hasFlag(FLAG_OUTGOING);
    }

    public void setOutgoing(boolean outgoing) {
        setFlag(FLAG_OUTGOING, outgoing);
    }

    public void setError(boolean error) {
        setFlag(FLAG_ERROR, error);
    }

    public void setAnswered(boolean answered) {
        setFlag(FLAG_ANSWERED, answered);
    }

    public boolean isForwarded() {
        return hasFlag(FLAG_FORWARDED);
    }

    public void setForwarded(boolean forwarded) {
        setFlag(FLAG_FORWARDED, forwarded);
    }

    public boolean isFlagged() {
        return hasFlag(FLAG_FLAGGED);
    }

    public void setFlagged(boolean flagged) {
        setFlag(FLAG_FLAGGED, flagged);
    }

    public boolean hasAttachment() {
        return hasFlag(FLAG_HAS_ATTACHMENT);
    }

    public void setHasAttachment(boolean hasAttachment) {
        setFlag(FLAG_HAS_ATTACHMENT, hasAttachment);
    }

    public boolean isMeetingRequest() {
        return hasFlag(FLAG_MEETING_REQUEST);
    }

    public void setMeetingRequest(boolean meetingRequest) {
        setFlag(FLAG_MEETING_REQUEST, meetingRequest);
    }

    public void setMeetingCancel(boolean meetingCancel) {
        setFlag(FLAG_MEETING_CANCEL, meetingCancel);
    }

    public void setCanReply(boolean canReply) {
        setFlag(FLAG_CAN_REPLY, canReply);
    }

    public void setMoved(boolean moved) {
        setFlag(FLAG_MOVED, moved);
    }

    public void setToBeMoved(boolean toBeMoved) {
        setFlag(FLAG_TO_BE_MOVED, toBeMoved);
    }

    public boolean isThreadable() {
        // The stored bit has the inverse meaning, so a message with the bit clear, including a new
        // one, counts as threadable.
        return !hasFlag(FLAG_NOT_THREADABLE);
    }

    public boolean isMessageToNonBuddy() {
        return hasFlag(FLAG_TO_NON_BUDDY);
    }

    public void setMessageToNonBuddy(boolean toNonBuddy) {
        setFlag(FLAG_TO_NON_BUDDY, toNonBuddy);
    }

    public boolean isNew() {
        return hasFlag(FLAG_NEW);
    }

    public void setNew(boolean isNew) {
        setFlag(FLAG_NEW, isNew);
    }

    public void setInvisible(boolean invisible) {
        setFlag(FLAG_INVISIBLE, invisible);
    }

    public void setInvitation(boolean invitation) {
        setFlag(FLAG_INVITATION, invitation);
    }

    public void setInvitationAccepted(boolean accepted) {
        setFlag(FLAG_INVITATION_ACCEPTED, accepted);
    }

    public void setInvitationRejected(boolean rejected) {
        setFlag(FLAG_INVITATION_REJECTED, rejected);
    }

    /** A transient message (a presence change shown in a chat) is not kept in the history. */
    public boolean isTransient() {
        // Any one of the three transient bits is enough. For example, flags holding only
        // FLAG_TRANSIENT_BUSY (0x1000000) masked with TRANSIENT_FLAGS give 0x1000000, which is
        // non-zero, so the result is true.
        return (flags & TRANSIENT_FLAGS) != 0;
    }

    public void setTransientAvailable(boolean set) {
        // Setting one transient bit does not clear the other two, so several can be on together.
        // isTransient stays true until all three are cleared.
        setFlag(FLAG_TRANSIENT_AVAILABLE, set);
    }

    public void setTransientBusy(boolean set) {
        setFlag(FLAG_TRANSIENT_BUSY, set);
    }

    public void setTransientOffline(boolean set) {
        setFlag(FLAG_TRANSIENT_OFFLINE, set);
    }
}
