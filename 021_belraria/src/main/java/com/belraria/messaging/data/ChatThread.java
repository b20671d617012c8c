package com.belraria.messaging.data;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.IMPresence;
import com.belraria.pim.Message;
import com.belraria.pim.Person;
import com.belraria.pim.Recipient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A conversation: the messages exchanged with one address (AddressChatThread) or with one person
 * or bare address over all its addresses (ContactChatThread). It keeps what the chat lists show:
 * the names and picture, the newest message's summary and time, the unread and total counts,
 * the presence of the buddy and the draft text. flags holds the state bits below.
 */
public class ChatThread extends ActiveRecordBase {

	static final long serialVersionUID = 1L;

	protected static final DebugLogger logger = DebugLogger.getLogger(ChatThread.class.getName());

	/**
	 * Cleared when an unread incoming message arrives; nothing here sets it back.
	 */
	public static final int FLAG_READ = 0x1;
	/**
	 * These have the same bit values as Message's flags, so a new bit must not collide with them,
	 * FLAG_READ or FLAG_BEING_REMOVED.
	 */
	public static final int FLAG_INVITATION = Message.FLAG_INVITATION;
	public static final int FLAG_TRANSIENT_AVAILABLE = Message.FLAG_TRANSIENT_AVAILABLE;
	public static final int FLAG_TRANSIENT_BUSY = Message.FLAG_TRANSIENT_BUSY;
	public static final int FLAG_TRANSIENT_OFFLINE = Message.FLAG_TRANSIENT_OFFLINE;
	/** A chat hidden while it is being removed; the history view leaves these out. */
	public static final int FLAG_BEING_REMOVED = 0x8000000;

	protected String name;
	protected String chatAddress;
	protected String firstName;
	protected String lastName;
	protected String pictureLocation;
	protected String imAvatarLocation;
	protected String serviceName;
	protected String type;
	protected int availability = IMPresence.NO_PRESENCE;
	protected String customMessage;
	protected String summary;
	protected long chatTimeStamp;
	protected int unreadCount;
	protected int totalCount;
	protected String draftText;
	protected int priority;
	protected int flags;

	/**
	 * chatMessagesTableName ends with this name, and the triggers depend on both, so change them
	 * together.
	 */
	protected static final String messagesRelationshipName = "Chat_Messages";
	/** The join table of messagesRelationshipName: has_id is the chat, belongs_id the message. */
	protected static final String chatMessagesTableName = "com_belraria_messaging_data_ChatThread_com_belraria_pim_FolderEntry_Chat_Messages";

	/**
	 * Linking a message adds a row to chatMessagesTableName, which fires the totalCount triggers.
	 */
	protected Association.Many<RichMessage> messages = hasAndBelongsToMany(RichMessage.class, messagesRelationshipName);

	public ChatThread() {
	}

	/**
	 * getInt reads a NULL column as 0, so a NULL availability becomes 0, not NO_PRESENCE.
	 */
	public ChatThread(ResultSet rs) throws SQLException {
		name = rs.getString("name");
		chatAddress = rs.getString("chatAddress");
		firstName = rs.getString("firstName");
		lastName = rs.getString("lastName");
		pictureLocation = rs.getString("pictureLocation");
		imAvatarLocation = rs.getString("imAvatarLocation");
		serviceName = rs.getString("serviceName");
		type = rs.getString("type");
		availability = rs.getInt("availability");
		customMessage = rs.getString("customMessage");
		summary = rs.getString("summary");
		chatTimeStamp = rs.getLong("chatTimeStamp");
		unreadCount = rs.getInt("unreadCount");
		totalCount = rs.getInt("totalCount");
		draftText = rs.getString("draftText");
		priority = rs.getInt("priority");
		flags = rs.getInt("flags");
	}

	/**
	 * The chat of the given class named name (a "pID<personId>" name or an address). An address
	 * name also has to match the service (none for phone and email chats); a person's chat covers
	 * every service. With an association, only its chats are searched.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ChatThread> T findChatThread(String name, String svcName, Association.Many<? extends ChatThread> within,
			Class<T> chatClass) throws ActiveRecordException {
		// A null name finds nothing and runs no query.
		if (name == null)
			return null;
		SqlFind<T> query = (within != null) ? ((Association.Many<ChatThread>) within).sqlAll(chatClass) : Sql.all(chatClass);
		// A person's chat is matched by name alone, across all services.
		if (name.startsWith(ContactChatThread.NAME_PREFIX)) {
			query.where("name = ?", name);
		} else if (svcName == null || svcName.length() == 0) {
			// No service matches a stored serviceName that is either NULL or empty.
			query.where("name = ? AND (serviceName IS NULL OR serviceName = '')", name);
		} else {
			query.where("name = ? AND serviceName = ?", name, svcName);
		}
		// Only the first match is returned; duplicates for one name and service go unnoticed.
		return ActiveRecord.findFirst(query);
	}

	/**
	 * Triggers on the join table of the chats' messages that keep each chat's totalCount at the
	 * number of its messages, however a message is added, deleted or unlinked; null for any other
	 * relationship.
	 */
	public static List<String> getClassCreateSqlCommands(Relationship<? extends ActiveRecordBase> relationship) {
		// Only the messages relationship gets triggers.
		if (!messagesRelationshipName.equals(relationship.getName()))
			return null;
		List<String> l = new ArrayList<String>();
		// The database keeps the count. The totalCount field is filled only from the row, so it
		// follows after the chat is read again.
		l.add("CREATE TRIGGER chat_message_insert AFTER INSERT ON " + chatMessagesTableName + " BEGIN "
				+ "UPDATE com_belraria_messaging_data_ChatThread SET totalCount = totalCount + 1 WHERE id = NEW.has_id; END");
		l.add("CREATE TRIGGER chat_message_delete AFTER DELETE ON " + chatMessagesTableName + " BEGIN "
				+ "UPDATE com_belraria_messaging_data_ChatThread SET totalCount = totalCount - 1 WHERE id = OLD.has_id; END");
		return l;
	}

	/** A new, not yet saved chat of the given class. */
	public static <T extends ChatThread> T createChatThread(String address, String name, String firstName, String lastName,
			String pictureLoc, String svcName, String type, Class<T> chatClass) throws ActiveRecordException {
		T chat;
		try {
			// The class needs a no-argument constructor; any reflection failure becomes an
			// ActiveRecordException.
			chat = chatClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ActiveRecordException(e);
		}
		chat.name = name;
		chat.chatAddress = address;
		chat.firstName = firstName;
		chat.lastName = lastName;
		chat.pictureLocation = pictureLoc;
		chat.serviceName = svcName;
		chat.type = type;
		return chat;
	}

	/**
	 * Files msg in this chat: the chat takes the message's text as summary, timeStamp as its time,
	 * and counts it unread when it came in unread (totalCount is kept by the join table's
	 * triggers). With updateContactInfo the names and picture are taken from p. With save the chat
	 * is written (created when new).
	 */
	public void addMessageToChatFolder(RichMessage msg, String address, Recipient recip, Person p, long timeStamp,
			boolean updateContactInfo, boolean save) throws ActiveRecordException {
		messages.push(msg);
		// A transient message is linked, but the summary, time and priority stay those of the last
		// non-transient message.
		if (!msg.isTransient()) {
			summary = msg.getMessageText();
			chatTimeStamp = timeStamp;
			priority = msg.getPriority();
		}
		if (address != null)
			chatAddress = address;
		// Only incoming unread messages raise unreadCount; the read flag is cleared, never set,
		// here.
		if (!msg.isOutgoing() && !msg.isRead()) {
			unreadCount++;
			setRead(false);
		}
		// The invitation flag is set here but never cleared.
		if ((msg.getFlags() & Message.FLAG_INVITATION) != 0)
			setInvitation(true);
		if (updateContactInfo)
			updateChatNameAndPic(null, p, false);
		if (save) {
			// A new chat is saved whole. An existing one writes only these columns, so a field
			// newly set above must be added to the list.
			if (isNewRecord())
				save();
			else
				update("summary", "chatTimeStamp", "priority", "chatAddress", "unreadCount", "flags",
						"firstName", "lastName", "pictureLocation");
		}
	}

	/**
	 * Takes the first and last name and the picture from p. Returns whether any changed; with save
	 * the change is written (in batch when one is given).
	 */
	public boolean updateChatNameAndPic(Batch batch, Person p, boolean save) throws ActiveRecordException {
		if (p == null)
			return false;
		String first = p.getFirstName();
		String last = p.getLastName();
		String pic = p.getPictureLoc();
		// Two nulls count as the same, so a person without a picture matches a chat without one.
		boolean changed = !same(first, firstName) || !same(last, lastName) || !same(pic, pictureLocation);
		if (changed) {
			firstName = first;
			lastName = last;
			pictureLocation = pic;
			// A new record is not written here; it waits for a full save.
			if (save && !isNewRecord()) {
				if (batch != null)
					update(batch, "firstName", "lastName", "pictureLocation");
				else
					update("firstName", "lastName", "pictureLocation");
			}
		}
		return changed;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private void setFlag(int bit, boolean set) {
		if (set)
			flags |= bit;
		else
			flags &= ~bit;
	}

	public Association.Many<RichMessage> getMessages() {
		return messages;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getChatAddress() {
		return chatAddress;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setPictureLocation(String pictureLocation) {
		this.pictureLocation = pictureLocation;
	}

	public void setImAvatarLocation(String imAvatarLocation) {
		this.imAvatarLocation = imAvatarLocation;
	}

	public String getServiceName() {
		return serviceName;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public String getCustomMessage() {
		return customMessage;
	}

	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setChatTimeStamp(long chatTimeStamp) {
		this.chatTimeStamp = chatTimeStamp;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setDraftText(String draftText) {
		this.draftText = draftText;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setRead(boolean read) {
		setFlag(FLAG_READ, read);
	}

	public boolean isInvitation() {
		return (flags & FLAG_INVITATION) != 0;
	}

	public void setInvitation(boolean invitation) {
		setFlag(FLAG_INVITATION, invitation);
	}

	public boolean isBeingRemoved() {
		return (flags & FLAG_BEING_REMOVED) != 0;
	}

	public void setBeingRemoved(boolean beingRemoved) {
		setFlag(FLAG_BEING_REMOVED, beingRemoved);
	}

	public void setTransientAvailable(boolean set) {
		setFlag(FLAG_TRANSIENT_AVAILABLE, set);
	}

	public void setTransientBusy(boolean set) {
		setFlag(FLAG_TRANSIENT_BUSY, set);
	}

	public void setTransientOffline(boolean set) {
		setFlag(FLAG_TRANSIENT_OFFLINE, set);
	}
}
