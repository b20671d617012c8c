package com.belraria.mail.imap;

import com.belraria.mail.Email;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.EmailUtils;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.Part;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class LoadMessagesRequest implements com.belraria.mail.imap.ImapRequest
{
	private final com.belraria.mail.imap.ImapSyncStateMachine stateMachine;
	private ImapFolder mailFolder;
		
	private ArrayList<Integer> serverLoadQueue;		// uids we need to load from the server
	private boolean isUid;					// if true use more efficient uid command style
	
	LoadMessagesRequest(
			com.belraria.mail.imap.ImapSyncStateMachine imapSyncStateMachine,
			ImapFolder folder,
			ArrayList<Integer> messagesToLoad,
			boolean isUid)
	{
		stateMachine = imapSyncStateMachine;
		mailFolder = folder;
		serverLoadQueue = messagesToLoad;
		this.isUid = isUid;
	}

	public void onError( Throwable t )
	{
	}
	
	public void execute() throws	ActiveRecordException, InterruptedIOException, IOException, SyncFailedException, ShutdownPreventerException
	{
		int cnt = 0;

		if (serverLoadQueue.size() == 0) {
			return;
		}

		//
		// Build an IMAP command to fetch some basic info on the messages
		//
		StringBuffer cmd;
		if(!isUid) {
			cmd = new StringBuffer( "fetch " );
			// Sequence-number mode fetches a single message and asks for its UID, because the
			// queue holds sequence numbers.
			cmd.append(serverLoadQueue.remove(0));
			cmd.append(" (UID ");
			cnt = 1;
		} else {
			cmd = new StringBuffer( "uid fetch " );
			int siz = serverLoadQueue.size();
			// UID mode fetches up to 10 UIDs per command, taken from the front of the queue, where
			// the highest UIDs sit.
			cnt = siz > 10 ? 10 : siz;			//TODO:  This count 10 should be moved up to a tuneable constants!!!
			for (int i = 0; i < cnt; i++) {
				if (i != 0)
					cmd.append(",");
				cmd.append(serverLoadQueue.remove(0));
			}
			cmd.append(" (");
		}
		cmd.append("FLAGS INTERNALDATE ENVELOPE BODYSTRUCTURE BODY.PEEK[HEADER])");
		
		//
		// Send it; this builds the messages with their part lists
		//
		ImapFetchBodyStructureCommand fetch = 
			new ImapFetchBodyStructureCommand(
					stateMachine.uidMap,
					stateMachine.protocolClient,
					cmd.toString(),
					mailFolder,
					cnt,
					stateMachine.syncListener
					);
		
		List<Email> messages = fetch.getMessages();
        // Reversing the results puts them back in the order the UIDs were sent, assuming the
        // server replies in ascending order.
        Collections.reverse(messages);

		for ( Email email : messages ) {
			if (email.isDeleted()) {
				continue;
			}

			// Queue the message text for download
			stateMachine.requestMessageText(email);

			for (Part p : email.getPartList()) {
				// check if an image part has no contentID, no display_name
				   if (p.getMimeType().startsWith("image") && p.getContentId() == null && p.getDisplayName() == null) {
				      // search for content location
				      String command = String.format("uid fetch %d body.peek[%s.mime]", email.getUid(), p.getLocation());
				      // Images with no content id and no name may still be referenced by a
				      // Content-Location header. If one is found, it is stored as the content id
				      // so inline references resolve.
				      ImapFetchContentLocationCommand fetchLocation = new ImapFetchContentLocationCommand(stateMachine.protocolClient, command);
				      String location = fetchLocation.getLocation();
				      if (location != null) {
				         p.setContentId(location);
				         p.update(new String[] { "contentId" });
				      }
				   }
				
				// Drafts get all parts downloaded; otherwise queue parts with a content id
				// and pictures smaller than 150K.
				
				if (mailFolder.getUse() == EmailFolder.Use.DRAFTS) {					// draft
					// In the drafts folder every part is queued, regardless of its size or type.
					stateMachine.internalQueueLoadPart(mailFolder, email, p, null, false);
				} else if (p.getContentId() != null ||							// inline images
						   EmailUtils.hasPictureSuffix(p.getDisplayName()) && p.getSize() < 150000 ) {	// don't display pictures larger than 150K
					stateMachine.internalQueueLoadPart(mailFolder, email, p, null, false);
				}
			}
		}
		
		// The request re-queues itself until the queue is empty, handling one batch per execution.
		if (serverLoadQueue.size() != 0) {
			// more messages left, queue this request again
			stateMachine.addSyncRequest(this, false);
		}
	}

}
