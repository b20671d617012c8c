/*
 * A persistent IM account record that holds login preferences, presence state, XMPP connection
 * settings and reconnect retry state on top of RichMessagingAccount. On first setup it fills the
 * XMPP server for two domains and links a new group list and a read-only contact set to the
 * account. JSON restore strips different keys depending on whether the record is being created on
 * restore, then upgrades icons for older backup versions. Deleting a saved account runs
 * acctCleanupBeforeDelete, the superclass delete and acctCleanupAfterDelete in that order. The
 * first step fixes chat threads, unread counts and contacts and fills chatsToUpdate, and the last
 * step hands that list to MessagingUtility.
 */
package com.belraria.messaging.accounts;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.messaging.addresstypes.IMAddress;
import com.belraria.messaging.data.AddressChatThread;
import com.belraria.messaging.data.ChatThread;
import com.belraria.messaging.data.ContactChatThread;
import com.belraria.messaging.data.IMGroupList;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactSet;
import com.belraria.pim.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class IMAccount extends RichMessagingAccount {

	private static final long serialVersionUID = 9L;
	private static transient Logger logger = Logger.getLogger(IMAccount.class.getName());
	
	private String avatarLocation;
	private boolean doAutoLogin;
	private boolean loginAsInvisible;
	private long lastLoggedInDate;
	private boolean accountBuddiesExistInDB = false;
	/**
	 * Transient fields are left out of Java serialization, so a deserialized instance has false
	 * here.
	 */
	protected transient boolean accountAlreadyWaitedForPresenceUpdates = false;
	
	/**
	 * Transient, so a deserialized instance has false here, not the initial true.
	 */
	protected transient boolean setupRelatedAccountsAfterLogin = true;
	
	protected String xmppServer = null;
	protected String xmppService = null;
	protected int xmppPort;
	
	// initial availability (offline)
	private static final int OFFLINE = 4;
	
	/**
	 * Counts reconnect attempts, compared against retryTallyLimit. It is not transient, but a JSON
	 * restore strips it.
	 */
	int retryTally = 0;
	/**
	 * Holds three values, as many as retryTallyLimit. As a transient field it comes back null
	 * after Java deserialization, because field initializers do not run then.
	 */
	transient int[] retryScheduleArray = { 5, 60, 120 };
	
	
	// The tally at which reconnect attempts stop.
	public static final int retryTallyLimit = 3; 
	
	@Override
	public void setup(Batch b) {
		// Only a record not yet saved gets account setup, so calling setup on a saved record does
		// nothing.
		if (isNewRecord()) {
			setupAccount(b);
		}
	}
	public void setupAccount(Batch b) {
		super.setup(b);
		
		// Other domains leave the server and service null and the port 0.
		if (accountDomain.equals("gmail")) {
			xmppServer = "talk.google.com";
			xmppService = "gmail.com";
			xmppPort = 5222;
		}
		if (accountDomain.equals("jabber")) {
			xmppServer = "chat-server.example";
			xmppService = "chat-server.example";
			xmppPort = 1337;
		}
		try
		{
			IMGroupList groupList = new IMGroupList();
			// The group list and the contact set are both linked to this account in batch b. A
			// failure is only logged, so setup still returns normally.
			groupList.account.set(b, this);
			// the no-contact ContactSet is flagged as read-only
			ContactSet contacts = new ContactSet();
			contacts.isReadOnly = true;
			contacts.account.set(b, this);
		}
		catch (ActiveRecordException e)
		{
			logger.log(Level.WARNING, "", e);
		}
	}
	
	public IMAccount() {
		isLoggedIn = false;
		doAutoLogin = false;
		avatarLocation = "IMAvatar1.png";
	}
	

	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
		if (jsonObject == null) {
			return;
		}
		
		// A missing version reads as -1, so it counts as older than both 8 and 9 below.
		long version = jsonObject.optLong("_version", -1);
		// A restored record drops its presence and retry state, so those fields keep their
		// defaults (offline, empty message). Otherwise the XMPP settings are dropped, so those
		// keys do not reach the reflection setter and the values from setupAccount stay.
		if (creatingOnRestore) {
			// these fields are not taken from a restored record
			jsonObject.remove("avatarLocation");
			jsonObject.remove("accountBuddiesExistInDB");
			jsonObject.remove("retryTally");
			jsonObject.remove("availability");
			jsonObject.remove("inTransitionToAvailability");
			jsonObject.remove("customMessage");
			jsonObject.remove("activity");
		} else {
			jsonObject.remove("xmppServer");
			jsonObject.remove("xmppService");
			jsonObject.remove("xmppPort");
		}

		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
		
		if (creatingOnRestore) {
			// Example: version 5 runs both blocks with the same lookup, version 8 runs only the
			// second, and 9 or later runs neither. A backup ID of 0 means no account type
			// reference was saved.
			if (version < 8) {
				// take the icons from the matching AccountType
				long acctTypeBackupID = jsonObject.optLong("com.belraria.accounts.AccountType", 0);
				if (acctTypeBackupID != 0) { // account type reference was saved in dbrestore object
					AccountType t = ActiveRecord.findFirst(Sql.all(AccountType.class).where("backupID = ?", acctTypeBackupID));
					if (t != null) {
						accountSpecificIcons = t.getIcons();
					}
				}
			}
			
			if (version < 9) {
				// take the icons from the matching AccountType
				long acctTypeBackupID = jsonObject.optLong("com.belraria.accounts.AccountType", 0);
				if (acctTypeBackupID != 0) { // account type reference was saved in dbrestore object
					AccountType t = ActiveRecord.findFirst(Sql.all(AccountType.class).where("backupID = ?", acctTypeBackupID));
					if (t != null) {
						accountSpecificIcons = t.getIcons();
					}
				}
			}
			
		}
	}
	
	public static void handleMigration(Migration<Account> migration) throws ActiveRecordException {
		if (migration.getOldVersion() < 8) {
		}
		
		if (migration.getOldVersion() < 9) {
		}
	}
	
	public String getAvatarLocation() {
		return avatarLocation;
	}
	public void setAvatarLocation(String avatarLocation) {
		this.avatarLocation = avatarLocation;
	}
	public boolean doAutoLogin() {
		return doAutoLogin;
	}
	public void setAutoLogin(boolean autoLogin) {
		this.doAutoLogin = autoLogin;
	}
	public boolean doLoginAsInvisible() {
		return loginAsInvisible;
	}
	public void setLoginAsInvisible(boolean loginAsInvisible) {
		this.loginAsInvisible = loginAsInvisible;
	}
	public boolean doSavePassword() {
		// A null password also counts as saved, since "".equals(null) is false.
		return !"".equals(getPassword());
	}
	public long getLastLoggedInDate() {
		return lastLoggedInDate;
	}
	public void setLastLoggedInDate(long lastLoggedInDate) {
		this.lastLoggedInDate = lastLoggedInDate;
	}
	
	public String getXmppServer() {
		return xmppServer;
	}
	
	public String getXmppService() {
		return xmppService;
	}
	
	public int getXmppPort() {
		return xmppPort;
	}
	
	
	/**
	 * Starts offline (4), which IMFormatter maps to the offline icon and default avatar.
	 */
	private int availability = OFFLINE;
	public int getAvailability() {
		return availability;
	}
	public void setAvailability(int availability) {
		this.availability = availability;
	}

	private int inTransitionToAvailability = OFFLINE;
	public int getInTransitionToAvailability() {
		return inTransitionToAvailability;
	}
	public void setInTransitionToAvailability(int inTransitionToAvailability) {
		this.inTransitionToAvailability = inTransitionToAvailability;
	}
	

	
	private String customMessage = "";
	public String getCustomMessage() {
		return customMessage;
	}
	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}

	private String activity = "";
	public String getActivity() {
		return activity;
	}
	public void setActivity(String activity) {
		this.activity = activity;
	}

	
	
	public boolean getAccountBuddiesExistInDB() {
		return accountBuddiesExistInDB;
	}
	public void setAccountBuddiesExistInDB(boolean accountBuddiesExistInDB) {
		this.accountBuddiesExistInDB = accountBuddiesExistInDB;
	}
	public boolean isAccountAlreadyWaitedForPresenceUpdates()
	{
		return accountAlreadyWaitedForPresenceUpdates;
	}
	public void setAccountAlreadyWaitedForPresenceUpdates(
			boolean accountAlreadyWaitedForPresenceUpdates)
	{
		this.accountAlreadyWaitedForPresenceUpdates = accountAlreadyWaitedForPresenceUpdates;
	}
	
	@Override
	public void delete() throws ActiveRecordException
	{
		// An unsaved record is deleted directly, without cleanup.
		if( isNewRecord() )
		{
			super.delete();
		}
		else
		{
			// This order matters: the before step fills chatsToUpdate while the records still
			// exist, and the after step consumes it once the account is gone.
			acctCleanupBeforeDelete();
			super.delete();
			acctCleanupAfterDelete();
		}
	}
	
	/**
	 * Shared between the two cleanup methods for a single delete.
	 */
	transient List<ChatThread> chatsToUpdate = null;
	
	public void acctCleanupBeforeDelete() throws ActiveRecordException
	{
		// Without a group list, only the superclass beforeDelete runs and no chat or contact
		// cleanup happens.
		IMGroupList groupList = ActiveRecord.findFirst(this.getFolder().sqlAll(IMGroupList.class));
		if( groupList == null )
		{
			logger.log(Level.INFO,"couldn't find grouplist on account in beforeDelete");
			super.beforeDelete();
			return;
		}
		
		// Every IMAddress that is in a group of this account's group list.
		List<IMAddress> addressList = ActiveRecord.find(Sql.join(Sql.all(IMAddress.class),groupList.getIMGroups().sqlAll()));
		for( IMAddress address : addressList )
		{
			// For each IMAddress associated with a groupList from this account,
			// update its AddressChatThread and ContactChatThreads so they no
			// longer hold data from this account.
			
			// First determine how many accounts the IMAddress belongs to
			
			List<ActiveRecordSlice> acctSlices = ActiveRecord.find(Sql.join(Sql.join(Sql.all(Account.class).slices(), Sql.all(IMGroupList.class)), address.getIMGroupAssociation().sqlAll()));
			// Counts account slices whose group lists reach this address; the count includes this
			// account.
			int numberOfAccountsThisIMAddressBelongsTo = acctSlices.size();
			if( numberOfAccountsThisIMAddressBelongsTo > 1 )
			{
				// Move the contact to the ContactSet of another account
				long otherAcctID = 0;
				// Takes the first account that is not this one as the new owner.
				for( ActiveRecordSlice activeRecordSlice : acctSlices )
				{
					long id = activeRecordSlice.getId();
					if( id != getId() )
					{
						otherAcctID = id;
						break;
					}
				}
				ContactSet c = ActiveRecord.findFirst(Sql.all(ContactSet.class).where(Sql.whereIs(ActiveRecordFolder.accountRelationship, otherAcctID)));
				Contact contact = address.getContactAssociation().get();
				// The contact moves to that account's ContactSet, so it survives this account's
				// removal.
				contact.getContactSet().set(c);
			}
				
			AddressChatThread addressChat = ChatThread.findChatThread(address.getValue(), address.getServiceName(), null, AddressChatThread.class);
			// A missing address chat is logged and the address is skipped.
			if( addressChat == null )
			{
				logger.log(Level.WARNING, "addressChat for " +address.getIdAsString()+" was null in IMAccount.beforeDelete");
				continue;
			}
			
			// If the addressChat doesn't contain any messages, remove it
			// unless another account still uses the address
			if( addressChat.getTotalCount() == 0 )
			{
				// An empty address chat is kept if another account still uses the address, and
				// deleted otherwise.
				if( numberOfAccountsThisIMAddressBelongsTo > 1 )
					continue;
				addressChat.delete();
				continue;
			}
			
			// Address chat does contain messages
			List<ContactChatThread> contactChatList = addressChat.getContactChats().findAll();
			boolean deletedAddressChat = false;
			
			int unreadCountFromAddress = addressChat.getUnreadCount();
			// The address is shared with other accounts, so count
			// only the unread messages of this account
			if( unreadCountFromAddress > 0 && numberOfAccountsThisIMAddressBelongsTo > 1 )
			{
				// Example: a shared chat has 5 unread messages, 2 of them in this account's
				// folders. The count becomes 2, and only those 2 are subtracted below. Messages
				// whose lowest flag bit is clear are the ones counted.
				unreadCountFromAddress = 0;
				List<RichMessage> messages = ActiveRecord.find(MessagingUtility.getMostRecentMessageSql(addressChat,"flags & 1 = 0"));
				for(RichMessage richMessage : messages )
				{
					if( richMessage.getFolder().getAccount().getId() == getId() )
					{
						unreadCountFromAddress++;
					}
				}
			}
			
			//Loop though contactChatList and remove references to this account's information
			for(ContactChatThread contactChat : contactChatList )
			{
				int numAddrChatsOnContactChat = ActiveRecord.count(contactChat.getAddressChatAssociation().sqlAll());
				// With one address chat on the contact chat and one account on the address,
				// deleting the address chat is enough and no counts need adjusting.
				if( numAddrChatsOnContactChat == 1 && numberOfAccountsThisIMAddressBelongsTo == 1 )
				{
					//If there is only 1 addressChat on this contact chat and 1 account on this address (definitely this acct)
					//just delete the addressChat
					addressChat.delete();
					deletedAddressChat = true;
				}
				else
				{
					//update unreadCount
					contactChat.setUnreadCount(contactChat.getUnreadCount() - unreadCountFromAddress);
					contactChat.update(new String[]{"unreadCount"});
					
					//queue the chat for updating if its latest message is from this account
					Message message = ActiveRecord.findFirst(MessagingUtility.getMostRecentMessageSql(contactChat, null));
					// A chat whose newest message came from this account is queued so it can be
					// refreshed after that message's account is deleted.
					if( message.getFolder().getAccount().getId() == getId()) {
						if( chatsToUpdate == null )
							chatsToUpdate = new ArrayList<ChatThread>();
						chatsToUpdate.add(contactChat);
					}
				}
				
				if( contactChat.isInvitation() )
				{
					SqlFind<RichMessage> query = contactChat.getMessages().sqlAll().where("(flags & 524288) != 0");
					List<RichMessage> messageList = ActiveRecord.find(query);

					// The invitation is cleared only if every message with this flag belongs to
					// this account. With no such messages the list is empty and the flag is also
					// cleared.
					boolean unsetIsInvitation = true;
					for(RichMessage message : messageList )
					{
						Account messageAccount = message.getFolder().getAccount();
						if( messageAccount.getId() != getId() )
							unsetIsInvitation = false;
					}
					
					if( unsetIsInvitation ) {
						contactChat.setInvitation(false);
						contactChat.update(new String[]{"flags"});
					}
				}
			}
			
			// A deleted address chat gets no unread update.
			if( !deletedAddressChat )
			{
				addressChat.setUnreadCount(addressChat.getUnreadCount() - unreadCountFromAddress);
				addressChat.update(new String[]{"unreadCount"});
			}
		}
	}
	
	public void acctCleanupAfterDelete() throws ActiveRecordException
	{
		if( chatsToUpdate != null )
		{
			MessagingUtility.updateChatsAfterDelete(chatsToUpdate);
		}
		// Reset so that a later delete starts with an empty list.
		chatsToUpdate = null;
	}
	
	public int getRetryTally() {
		return retryTally;
	}
	public void setRetryTally(int retryTally) {
		this.retryTally = retryTally;
	}

	public int[] getRetryScheduleArray() {
		return retryScheduleArray;
	}
	
	public boolean getSetupRelatedAccountsAfterLogin() {
		return setupRelatedAccountsAfterLogin;
	}
	public void setSetupRelatedAccountsAfterLogin(
			boolean setupRelatedAccountsAfterLogin) {
		this.setupRelatedAccountsAfterLogin = setupRelatedAccountsAfterLogin;
	}
}
