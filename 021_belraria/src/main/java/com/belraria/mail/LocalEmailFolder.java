/*
 * Keeps emails for a folder that lives only in the local database. Each operation acts on the
 * stored record and reports OK without any server round trip.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecordException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A folder that exists only on the device: messages moved into it stay here and nothing is sent
 * to a server.
 */
public class LocalEmailFolder extends EmailFolder {

	private static final long serialVersionUID = 1L;

	public LocalEmailFolder() {
	}

	public LocalEmailFolder(ResultSet rs) throws SQLException {
		super(rs);
	}

	public LocalEmailFolder(String name, EmailAccount account, String folderName) {
		super(name, account, folderName);
	}

	@Override
	public int append(Email msg) throws ActiveRecordException {
		// The folder is set before save so that the stored row points here.
		msg.folder.set(this);
		msg.save();
		return OK;
	}

	@Override
	public int onMoved(Email msg, EmailFolder folder) {
		return OK;
	}

	@Override
	public void deleteEmail(Email msg) {
		try {
			// Removes the record itself instead of marking it deleted, and a failed delete is only
			// logged.
			msg.delete();
		} catch (ActiveRecordException e) {
			MailService.mailLogger.warning("could not delete local email", e);
		}
	}

	@Override
	public void undeleteEmail(Email msg) {
		msg.setDeleted(false);
		try {
			// Writes only the flags and invisible columns and leaves the rest of the row as
			// stored.
			msg.update(new String[] {"flags", "invisible"});
		} catch (ActiveRecordException e) {
			MailService.mailLogger.warning("could not undelete local email", e);
		}
	}
}
