package com.belraria.messaging.data;

import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Folder;
import com.belraria.pim.FolderEntry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A folder of a messaging account ("Messaging Inbox", "Messaging Outbox", "Messaging Sent",
 * "Messaging Queue"); its entries are the account's RichMessages.
 */
public class RichMessagingFolder extends Folder {

	static final long serialVersionUID = 1L;

	protected static final DebugLogger logger = DebugLogger.getLogger(RichMessagingFolder.class.getName());

	public RichMessagingFolder() {
		super();
	}

	public RichMessagingFolder(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * The entries as the RichMessages they are: sqlAll() reads them with RichMessage's columns
	 * (the slices of getMessagesFromFolder); everything else is folderEntries'.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Association.Many<FolderEntry> getMessages() {
		// Each call builds a new proxy over folderEntries; callers should not compare the results
		// by identity.
		return (Association.Many<FolderEntry>) Proxy.newProxyInstance(Association.Many.class.getClassLoader(),
				new Class<?>[] { Association.Many.class }, (proxy, method, args) -> {
					// A no-argument call reaches the handler with args null, so only the plain
					// sqlAll() is redirected; sqlAll with a class goes to folderEntries.
					if (method.getName().equals("sqlAll") && args == null) {
						return folderEntries.sqlAll(RichMessage.class);
					}
					try {
						// invoke accepts null args for a method without parameters.
						return method.invoke(folderEntries, args);
					} catch (InvocationTargetException e) {
						// Rethrows the target's own exception, so callers see, for example,
						// ActiveRecordException rather than InvocationTargetException.
						throw e.getCause();
					}
				});
	}

	/**
	 * Files this folder under the account, in the batch when one is given. With a new account the
	 * folder is saved together with it.
	 */
	public void setAccount(Batch batch, Account account) {
		// A failure is logged and not thrown, so the caller cannot tell whether the folder was
		// filed.
		try {
			account.getFolder().push(batch, this);
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		}
	}
}
