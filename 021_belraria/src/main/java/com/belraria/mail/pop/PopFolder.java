package com.belraria.mail.pop;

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
 * A folder of a POP account. Only the inbox exists on the server; the other folders of the
 * account (drafts, sent, trash) hold their messages on the device only.
 */
public class PopFolder extends SyncableEmailFolder {

	private static final long serialVersionUID = 1L;

	public PopFolder() {
	}

	public PopFolder(ResultSet rs) throws SQLException {
		super(rs);
	}

	public PopFolder(String name, EmailAccount account, String serverId) {
		super(name, account, serverId);
	}

	/**
	 * Creates the inbox, drafts, sent and trash folders and the outbox of a POP account, unless
	 * the account already has an inbox.
	 */
	public static void initAccount(EmailAccount acct, EmailAccountDefinition def, boolean isNewAccount)
			throws ActiveRecordException {
		if (acct.getInbox() != null)
			return;
		createFolder(acct, "Inbox", EmailFolder.Use.INBOX);
		createFolder(acct, "Drafts", EmailFolder.Use.DRAFTS);
		createFolder(acct, "Sent", EmailFolder.Use.SENT);
		createFolder(acct, "Trash", EmailFolder.Use.TRASH);
		acct.createOutbox();
	}

	private static PopFolder createFolder(EmailAccount acct, String name, EmailFolder.Use use) throws ActiveRecordException {
		PopFolder folder = new PopFolder(name, acct, name.toUpperCase());
		folder.setTopLevel(true);
		folder.useFor(use);
		folder.save();
		return folder;
	}

	@Override
	public int append(Email msg) throws ActiveRecordException {
		Folder oldFolder = msg.folder.get();
		if (oldFolder != null && oldFolder.equals(this))
			return 0;
		if (oldFolder instanceof PopFolder && msg.getServerId() != null) {
			// the folder it leaves keeps the server's id and the mail's time, marked deleted: its sync
			// does not fetch the mail again while it is within the lookback, and deletes it from the
			// server when the account says so
			Email left = new Email();
			left.setServerId(msg.getServerId());
			left.setTimeStamp(msg.getTimeStamp());
			left.setDeleted(true);
			left.folder.set(oldFolder);
			left.save();
		}
		msg.folder.set(this);
		msg.save();
		return OK;
	}

	@Override
	public boolean canMoveToTrash() {
		return true;
	}

	@Override
	public int onMoved(Email msg, EmailFolder newFolder) {
		return OK;
	}
}
