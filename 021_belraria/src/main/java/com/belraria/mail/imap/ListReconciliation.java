package com.belraria.mail.imap;

import com.belraria.mail.Email;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.util.ServiceLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * The class keeps one deprecated API in use, so its warnings are suppressed for the whole file.
 */
@SuppressWarnings("deprecation")
class ListReconciliation implements com.belraria.mail.imap.ImapRequest
{
	private final com.belraria.mail.imap.ImapSyncStateMachine stateMachine;
	private ImapFolder mailFolder;
	
	private static final ServiceLogger logger = ImapConfig.logger;
																						// J   F   M   A   M   J   J   A   S   O   N   D
	private static final String[]	months			= new String[] {	"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

	// read, flagged, deleted, answered
	private static final int[]		folder_bits		= new int[] {	1,
																	32,
																	256,
																	8
																};

	private static final String[]	folder_bit_names= new String[] {	"read",
																	"flagged",
																	"deleted",
																	"answered"
																};
	
	// Flags that are synced with the server: read | flagged | deleted | answered
	private static final int folder_mask = 	297;


	private static final boolean kDebugReconcile = false;
	
	ListReconciliation( 	ImapSyncStateMachine imapSyncStateMachine,
							ImapFolder folder)
	{
		stateMachine = imapSyncStateMachine;
		mailFolder = folder;
	}

	public void onError( Throwable t )
	{
	}
	
	public void execute() throws	IOException,
									ActiveRecordException, SyncFailedException, ShutdownPreventerException
	{
		ArrayList<Integer> messagesToLoad =new ArrayList<Integer>();
		
		// The steps run in a fixed order. compareWithLocalDatabase removes entries from msgset, so
		// afterwards msgset holds only server changes and messages missing from the device.
		HashMap<Integer, UIDEntry> msgset = getListOfMessagesOnServer( mailFolder );
		
		// go through local database messages, updating server changes, marking	local ones if modified
		ArrayList<Long> deleteList = new ArrayList<Long>();
		compareWithLocalDatabase( mailFolder, msgset, deleteList );
		
		// Deletes run before any flag writes or fetches. Records gone from the server are
		// therefore never updated or loaded again.
		deleteMessagesNotOnServer( deleteList );
	
		updateFlagsToMatchServer( msgset, messagesToLoad );
		
		// Load the newest (highest uid) messages first
		Collections.sort( messagesToLoad, new Comparator<Integer>() {
			// The order is descending, so the highest UIDs come first. LoadMessagesRequest takes
			// items from the front of the list in batches.
			public int compare( Integer o1, Integer o2) 
			{
				// Uses == on Integer objects, which compares identity rather than value. Equal
				// values outside the Integer cache fall through to -1.
				return o1 < o2 ? 1 : o1 == o2 ? 0 : -1;
			}
		});
		
		// The request is queued even when messagesToLoad is empty. LoadMessagesRequest returns at
		// once in that case.
		stateMachine.addSyncRequest(new LoadMessagesRequest( stateMachine, mailFolder, messagesToLoad, true ), false);
	}
		
	//-----------------------------------------------------------------------------
	private String imapDate( Calendar cal )
	{
		int date = cal.get(Calendar.DATE);
		String month = months[ cal.get(Calendar.MONTH) ];
		int year = cal.get(Calendar.YEAR);
		
		// Builds an IMAP search date, for example 5 March 2024 gives "05-Mar-2024". The months
		// array is indexed by Calendar.MONTH, which runs from 0 to 11.
		return String.format("%02d-%s-%d", date, month, year );
		
	}
	
	//-----------------------------------------------------------------------------
	private HashMap<Integer, UIDEntry> getListOfMessagesOnServer( 	ImapFolder mailFolder ) throws 	IOException,
																				ActiveRecordException, SyncFailedException, ShutdownPreventerException
	{
		String searchString = "";
		
		// Reloads the folder so the settings-changed state is current. Only the local parameter is
		// reassigned; the mailFolder field keeps its old object.
		mailFolder = ActiveRecord.reload( mailFolder );
		boolean fullSync = mailFolder.isSettingsChanged();
		
		boolean incrementalSync = !fullSync;
		if (fullSync) {
			 logger.info(stateMachine.getProcessName() +", full sync");
		} else {
			logger.info(stateMachine.getProcessName() +", incremental sync");
		}  

		//
		// Fetch lowest UID we have locally
		// The search starts from there, we don't need the entire list
		//
		if (incrementalSync) {
			// Only UIDs greater than 0 count, so records without a server UID do not pull the
			// search range down to 0.
			ActiveRecordSlice firstUidInDatabase = ActiveRecord.findFirst( mailFolder.folderEntries.sqlAll(Email.class).slices("uid").where("uid > ?", 0).orderBy("uid") );
			// With no stored UID there is no lower bound for the search. The sync then falls back
			// to the lookback-limited search.
			if (null == firstUidInDatabase) {
				incrementalSync = false;
			} else {
				int firstUid = (Integer) firstUidInDatabase.getField("uid");
				// The UID range runs from the lowest local UID to the end, for example " UID
				// 412:*". Server messages below that UID never enter msgset.
				searchString += " UID " + firstUid + ":*";
			}
		}

		//
		// Limit the search to the lookback period, only when not syncing incrementally
		//
		int lbd = stateMachine.acct.getSyncLookback();
		// The date limit applies only to full syncs. An incremental sync is already bounded by its
		// UID range.
		if (lbd > 0 && !incrementalSync) {
			GregorianCalendar cal = new	GregorianCalendar();
			cal.add( Calendar.DATE, -lbd );
			searchString += " SINCE " + imapDate( cal );
		}
		
		//
		// Build list of all UIDs in the mailbox
		//
		ImapSearchCommandHandler msgs = new ImapSearchCommandHandler(stateMachine.protocolClient,			// gets all messages
																	"UID SEARCH ALL" + searchString );
		// Any result other than 1 aborts the whole reconciliation, and no local records are
		// changed.
		if ( msgs.waitForResponse() != ImapResponseCode.OK ) {
			throw new SyncFailedException("uid search all failed");
		}

		List<Integer> msgs_all = msgs.getResponse();
		// The UID map is seeded from the unfiltered ALL result, before the flag searches run.
		stateMachine.uidMap.setInitialUIDMap(msgs_all);

		//
		// Build lists of unseen, answered, flagged and deleted messages
		//
		ImapSearchCommandHandler unseen = new ImapSearchCommandHandler(	stateMachine.protocolClient,			// unseen messages
																		"uid search unseen" + searchString );
		if ( unseen.waitForResponse() != ImapResponseCode.OK ) {
			throw new SyncFailedException("uid search unseen failed");
		}
		ImapSearchCommandHandler answered = new ImapSearchCommandHandler(	stateMachine.protocolClient,			// answered messages
																"uid search answered" + searchString );
		if ( answered.waitForResponse() != ImapResponseCode.OK ) {
			throw new SyncFailedException("uid search answered failed");
		}
		ImapSearchCommandHandler flagged = new ImapSearchCommandHandler(	stateMachine.protocolClient,			// flagged messages
																"uid search flagged" + searchString );
		if ( flagged.waitForResponse() != ImapResponseCode.OK ) {
			throw new SyncFailedException("uid search flagged failed");
		}
		ImapSearchCommandHandler deleted = new ImapSearchCommandHandler(	stateMachine.protocolClient,			// deleted messages
																"uid search deleted" + searchString );
		if ( deleted.waitForResponse() != ImapResponseCode.OK ) {
			throw new SyncFailedException("uid search deleted failed");
		}

		List<Integer> msgs_unseen = unseen.getResponse();
		List<Integer> msgs_answered = answered.getResponse();
		List<Integer> msgs_flagged = flagged.getResponse();
		List<Integer> msgs_deleted = deleted.getResponse();
		
		long start_time = System.currentTimeMillis();
		
		HashMap<Integer, UIDEntry> msgset = new HashMap<Integer, UIDEntry>();

		//
		// Map every UID to an entry marked as read by default
		//
		for (Integer uid : msgs_all) {
			// Flags start as 1, which is read. The unseen search clears that bit, since IMAP
			// reports unseen messages and not read ones.
			UIDEntry e = new UIDEntry( uid, 1 );
			msgset.put( uid, e );
		}
		
		// Fix up flags for unseen, answered, and flagged
		// remember: READ default means unseen = 0;
		setUIDEntryFlags( msgset, msgs_unseen, 0, 1 );

		// Answered bits are ignored for Yahoo accounts
		if (stateMachine.yahoo != null) {
			logger.warning(stateMachine.getProcessName() + ", not setting answered bits because it's a yahoo account");
		} else {
			// The bit values 8, 32 and 256 must match folder_bits and updateFlag, or flags will be
			// set on the wrong property.
			setUIDEntryFlags( msgset, msgs_answered, 8, 0);
		}
		
		setUIDEntryFlags( msgset, msgs_flagged, 32, 0);
		setUIDEntryFlags( msgset, msgs_deleted, 256, 0);
		
		long elapsed = System.currentTimeMillis() - start_time;
		if (logger.isInfoLoggable) {
			logger.info(stateMachine.getProcessName() +", msgset construction took " + elapsed +" ms");
		}
		
		
		return msgset;
	}

	//-----------------------------------------------------------------------------
	private void setUIDEntryFlags(	HashMap<Integer,UIDEntry> msgset,
									List<Integer> msglist,
									int setBits,
									int clearBits)
	{
		for (Integer uid : msglist) {
			UIDEntry e = msgset.get( uid );
			if (e != null) {
				// Setting a bit is idempotent, so a UID that appears twice in a list does no harm.
				// UIDs missing from the ALL result are skipped.
				e.flags = (e.flags & ~clearBits) | setBits;
			} else {
				if (logger.isFinerLoggable) {
					logger.finer( "message " + uid + " not in msgset" );
				}
			}
		}
	}
	
	/**
	 * Holds the server's view of one UID. ar_id and onDevice are filled in only when a local
	 * record matches.
	 */
	private static class UIDEntry
	{
		final int uid;
		long ar_id;
		int flags;
		boolean onDevice;
		
		UIDEntry(int uid, int flags)
		{
			this.uid = uid;
			this.flags = flags;
			this.onDevice = false;
			this.ar_id = 0;
		}
		
		boolean isDeleted()
		{
			// 256 is the deleted bit in folder_bits.
			return (flags & 256) != 0;
		}
	}

	//-----------------------------------------------------------------------------
	// Matches local messages against the server's msgset: entries left in msgset
	// need their flags updated or must be fetched, local messages missing on the
	// server are added to deleteList.
	//-----------------------------------------------------------------------------
	private void compareWithLocalDatabase(ImapFolder mailFolder, HashMap<Integer,UIDEntry> msgset, ArrayList<Long> deleteList) throws	IOException,
												ActiveRecordException, SyncFailedException
	{
		// Build the list sorted by uid
		List<ActiveRecordSlice> sliceList = ActiveRecord.find(	mailFolder.folderEntries.sqlAll(Email.class)
																	.slices("uid", "flags", "lastSyncedFlags")
																	.orderBy("uid ASC") );
		
		//
		// Walk our local db sorted in ascending uid order
		//
		for ( ActiveRecordSlice sl :  sliceList) {
			
		// For all our local messages:
			
			long id			= (Long) sl.getField("id");
			int uid				= (Integer) sl.getField("uid");
			int flags 			= (Integer) sl.getField("flags");
			int lastSyncedFlags	= (Integer) sl.getField("lastSyncedFlags");
			
			// The database UID is compared against the server UID set. A local record outside the
			// searched UID or date range looks absent from the server.
			UIDEntry e = msgset.get(uid);

			if (e != null) {									// [] we have, and it's still on the server

				e.ar_id = id;									// this message is on the device
				e.onDevice = true;

				// Check whether we or the server modified the flags
				
				boolean changed_locally = ((flags & folder_mask) != (lastSyncedFlags & folder_mask));
				// The comparison uses only the synced bits in folder_mask (297 = 1|8|32|256). Any
				// other local flag bits never count as a change.
				boolean changed_remotely = ((flags & folder_mask) != (e.flags & folder_mask));
				
				
				// A local change takes priority over a server change. Removing the entry here
				// keeps the server from overwriting the user's pending edit.
				if (changed_locally) {									// we have modified flags locally
					if (logger.isFinestLoggable) {
						logger.finest(stateMachine.getProcessName() +", we modified, so don't take server changes, uid " + e.uid);
					}
					msgset.remove(uid);									// we have modified, so don't take server changes
				} else if (!changed_remotely) {							// server hasn't changed anything
					// Entries with no change are removed so that updateFlagsToMatchServer saves
					// only the records that differ.
					msgset.remove(uid);									// in the interest of not writing records more than we have to
				}														// otherwise the server changed something: leave it in the map
				
			} else {
				
				if (logger.isFinestLoggable) {
					logger.finest(stateMachine.getProcessName() +", not on server anymore, uid " + uid);
				}

				// message is gone from the server, delete it unless flag 0x8000 is set
				if ((flags & 0x8000) == 0) {
					// Local messages with bit 0x8000 set are kept even though the server no longer
					// lists them.
					deleteList.add(id);
				}
			}
		}
	}
	
	private boolean updateFlagsToMatchServer( HashMap<Integer, UIDEntry> msgset, ArrayList<Integer> fetchList ) throws ActiveRecordException
	{
		boolean database_was_changed = false;

		// adjust flags to match mail server for messages we have on the device,
		// otherwise load these messages from the server
		
		Collection<UIDEntry> values = msgset.values();
		// An entry still in the map is either a device record whose flags changed on the server,
		// or a server message not yet stored locally.
		for (UIDEntry e : values) {
			if (e.onDevice) {
				setEmailFlags( e.ar_id, e.flags );
				database_was_changed = true;
			} else if (e.isDeleted()) {
				if (logger.isFinestLoggable) {
					logger.finest(stateMachine.getProcessName() +", uid " + e.uid + " is deleted");
				}
			} else {
				if (logger.isFinestLoggable) {
					logger.finest(stateMachine.getProcessName() +", will fetch uid " + e.uid);
				}
				fetchList.add( e.uid );
			}
		}
		
		return database_was_changed;
	}
	
	private boolean deleteMessagesNotOnServer( ArrayList<Long> deleteList ) throws ActiveRecordException
	{
		boolean database_was_changed = false;
		
		// delete messages not on server
		for (Long l : deleteList) {
			long id = l;
			Email v = ActiveRecord.findById( Email.class, id);
			// Records that were not found, or are still unsaved, are skipped and only logged.
			if (v != null && !v.isNew()) {
				if (logger.isFinestLoggable) {
					logger.finest(stateMachine.getProcessName() +", deleting id " + id + ", uid " + v.getUid());
				}

				v.delete();

		        if (stateMachine.syncListener != null) {
		        	stateMachine.syncListener.onDeletedMail(mailFolder, v);
		        }
		        
		        database_was_changed = true;
			} else {
				logger.warning(stateMachine.getProcessName() +", can't find message to delete?? id = " + id);
			}
		}
		
		// verify that the deleted messages are really gone
		for (Long l : deleteList) {
			long id = l;
			Email v = ActiveRecord.findById( Email.class, id);
			if (v != null && !v.isNew()) {
				logger.finest(stateMachine.getProcessName() +", Error!!! " + id + ", uid " + v.getUid());
			}
		}
				
		return database_was_changed;
	}
	
	//-----------------------------------------------------------------------------
	// For every flag we care about, setting the flag in the email to match the corresponding flag in the "flags" int.
	//-----------------------------------------------------------------------------
	private void setEmailFlags( long id, int flags ) throws ActiveRecordException
	{
		Email msg = ActiveRecord.findById( Email.class, id);
		
		if (msg != null) {
			// Only the four synced flags are written. Other bits in the record's flags are left
			// untouched.
			for (int flagbit: folder_bits) {
				updateFlag( msg, flagbit, (flags & flagbit) != 0 );
			}
			
			// Remember what we set it to at last sync
			msg.setLastSyncedFlags( msg.getFlags() );
			msg.save();

			if (stateMachine.syncListener != null) {
				stateMachine.syncListener.onMailChanged(msg);
			}
		}
	}		
	
	private void updateFlag(	Email msg, int bit, boolean state )
	{
		long uid = msg.getUid();
		// A UID of 0 is only logged. The update still goes ahead.
		if (uid == 0) {
			logger.warning(stateMachine.getProcessName() +", updateFlag with bad message (uid = 0); ignoring...");
		}

		if (bit == 1) {												// read
			// The listener is told only when a message becomes read, never when it becomes unread.
			if (state && stateMachine.syncListener != null) {		// if we are marking it read, notify listener
				stateMachine.syncListener.onReadMail(msg);
			}
			msg.setRead(state);
			if (logger.isFinerLoggable) {
				logger.finer(stateMachine.getProcessName() +", update uid " + uid + ", read = " + state );
			}
		} else if (bit == 8) {										// answered

			msg.setAnswered(state);
			if (logger.isFinerLoggable) {
				logger.finer(stateMachine.getProcessName() +", update uid " + uid + ", answered = " + state );
			}

		} else if (bit == 32) {										// flagged

			msg.setFlagged(state);
			if (logger.isFinerLoggable) {
				logger.finer(stateMachine.getProcessName() +", update uid " + uid + ", flagged = " + state );
			}

		} else if (bit == 256) {									// deleted

			msg.setDeleted(state);
			if (logger.isFinerLoggable) {
				logger.finer(stateMachine.getProcessName() +", update uid " + uid + ", deleted = " + state );
			}
		}
	}


	

}
