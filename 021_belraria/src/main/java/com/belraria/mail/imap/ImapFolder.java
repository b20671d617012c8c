package com.belraria.mail.imap;

import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailAccountDefinition;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.SyncableEmailFolder;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.Folder;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A mailbox of an IMAP account. folderId is the server's (decoded) mailbox name; folderListNeeded
 * asks the next inbox sync to fetch the server's folder list again.
 */
public class ImapFolder extends SyncableEmailFolder {

	private static final long serialVersionUID = 1L;

	private String folderId;
	private boolean folderListNeeded;

	public ImapFolder() {
	}

	public ImapFolder(ResultSet rs) throws SQLException {
		super(rs);
		folderId = rs.getString("folderId");
		folderListNeeded = rs.getBoolean("folderListNeeded");
	}

	public ImapFolder(String name, EmailAccount account, String folderName) {
		super(name, account, folderName);
		// folderId starts equal to the folder name.
		folderId = folderName;
	}

	/** Creates the inbox of a new account; the other folders come from the server's list. */
	public static ImapFolder createInbox(EmailAccount account) throws ActiveRecordException {
		ImapFolder inbox = new ImapFolder("Inbox", account, "INBOX");
		inbox.setTopLevel(true);
		inbox.setSyncType(1);
		// The first inbox sync fetches the server's folder list, which supplies the other folders.
		inbox.setFolderListNeeded(true);
		inbox.useFor(EmailFolder.Use.INBOX);
		inbox.save();
		return inbox;
	}

	public static void initAccount(EmailAccount acct, EmailAccountDefinition def, boolean isNewAccount)
			throws ActiveRecordException {
		// Only missing folders are created, so calling this again for an existing account adds
		// none.
		if (acct.getInbox() == null)
			createInbox(acct);
		if (acct.getOutbox() == null)
			acct.createOutbox();
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public boolean isFolderListNeeded() {
		return folderListNeeded;
	}

	public void setFolderListNeeded(boolean folderListNeeded) {
		this.folderListNeeded = folderListNeeded;
	}

	/**
	 * A message of this account's server (it has a uid) keeps its folder and is marked to move; the
	 * IMAP sync then copies it on the server. Any other message (a sent mail, a draft, one from
	 * another account) becomes a new message here, marked to move to this folder: the next sync of
	 * this folder appends it on the server.
	 */
	@Override
	public int append(Email msg) throws ActiveRecordException {
		Folder oldFolder = msg.folder.get();
		// Appending a message to the folder it is already in does nothing and returns 0.
		if (oldFolder != null && oldFolder.equals(this))
			return 0;
		// Set in both cases; the append to the server reads moveFolder as its target mailbox.
		msg.setMoveFolder(getFolderName());
		// uid 0 means the server has never had the message; such messages, and those from another
		// folder type or account, must be uploaded rather than copied on the server.
		if (msg.getUid() == 0 || !(oldFolder instanceof EmailFolder) || !((EmailFolder) oldFolder).getAccount().equals(getAccount())) {
			// shown here until the sync has appended it
			msg.folder.set(this);
			msg.setNew(true);
			msg.setDeleted(false);
		}
		msg.save();
		return OK;
	}

	@Override
	public boolean canMoveToTrash() {
		// Messages of this folder may always be moved to the trash.
		return true;
	}

	@Override
	public int onMoved(Email msg, EmailFolder newFolder) {
		// No local work on move; the server side follows from moveFolder at the next sync.
		return OK;
	}
}
