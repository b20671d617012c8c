package com.belraria.mail.smtp;

import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.SyncableEmailFolder;
import com.belraria.oasis.activerecord.ActiveRecordException;

/**
 * Only accepts mail moved into it; deleting and moving out do nothing here.
 */
public class SmtpFolder extends SyncableEmailFolder {

	static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization until set again.
	 */
	private transient SyncableEmailFolder uploadFolder; 

	public SmtpFolder()    
	{
		super();
	}

	public SmtpFolder(String displayName, EmailAccount account, String folderName) {
		super(displayName, account, folderName);
	}
	
	/**
	 * Returns the folder that sent mails are uploaded to, if any.
	 */
	public SyncableEmailFolder getUploadFolder() {
		return uploadFolder;
	}

	/**
	 * Set the upload folder, reset to null when no longer needed
	 */
	public void setUploadFolder(SyncableEmailFolder uploadFolder) {
		this.uploadFolder = uploadFolder;
	}

	@Override
    public int append(Email msg) {
        try {
            // The only thing we really know how to do with SMTP folders
            // is to move emails into them.
            msg.folder.set(this);
            // Returns 1 once the message's folder points here, 2 if that record update throws.
            return 1;
        } catch (ActiveRecordException e) {
            return 2;
        }
    }

    @Override
    public void deleteEmail(Email msg) {
    }
    
    @Override
    public int onMoved(Email msg, EmailFolder newFolder) {
        // Nothing to update when a message leaves this folder.
        return 0;
    }    
}
