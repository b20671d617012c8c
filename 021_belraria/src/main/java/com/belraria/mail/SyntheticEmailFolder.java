package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecordException;

/*
 * Synthetic folders don't have emails directly on them.  They are virtual folder
 * views against all of the emails in an account.  For example the 
 * UnreadEmailFolder is a synthetic folder which shows all of the unread emails (but
 * there is no concept of an unreadEmails table in the SQLite database).
 */
public abstract class SyntheticEmailFolder extends EmailFolder {

	private static final long serialVersionUID = 1L;

	public SyntheticEmailFolder()
	{
	}
	
	/**
	 * The folder name doubles as the server id, since these views have no remote counterpart.
	 */
	public SyntheticEmailFolder(String name, EmailAccount acct) 
	{
		super(name, acct, name);
	}
	
	@Override
	public int append(Email msg) {
		// Synthetic folder don't accept 'append', this is a NOOP
		return 0;
	}

    /**
     * Moves have no effect on a view; the message's real folder is where they take effect.
     */
    @Override
    public int onMoved(Email msg, EmailFolder newFolder) {
        return 0;
    }
	
	/**
	 * Passes the call to the message's stored folder. If that lookup fails, folder is null and the
	 * call throws.
	 */
	@Override
	public void deleteEmail(Email msg)
	{
		EmailFolder folder = getRealEmailFolder(msg);
		folder.deleteEmail(msg);
	}
	
	@Override
	public void undeleteEmail(Email msg)
	{
		EmailFolder folder = getRealEmailFolder(msg);
		folder.undeleteEmail(msg);
	}
	
	/**
	 * Returns null when the folder lookup throws, after logging a warning.
	 */
	private EmailFolder getRealEmailFolder(Email msg)
	{
		EmailFolder folder = null;
		try
		{
			folder = (EmailFolder) msg.folder.get();
		}
		catch (ActiveRecordException e)
		{
			logger.warning("Failed to retrive folder for message:" + e);
		}
		return folder;
	}
}
