package com.belraria.mail.imap;

import com.belraria.mail.Email;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.util.ServiceLogger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * This class handles changes to flags, i.e. messages read, deleted, etc.
 *
 */
class FlagChanges {
	private final ImapSyncStateMachine stateMachine;
	private final ImapProtocolClient protocolClient;
	private final ImapFolder mailFolder;
	
	FlagChanges(ImapSyncStateMachine imapSyncStateMachine, ImapProtocolClient a_protocolClient, ImapFolder mailFolder) {
		this.stateMachine = imapSyncStateMachine;
		this.protocolClient = a_protocolClient;
		this.mailFolder = mailFolder;
	}
	
	private static final ServiceLogger logger = ImapConfig.logger;
	
	/**
	 * Destination folders of moved messages, refreshed after the loop so each is updated only
	 * once.
	 */
	private final HashSet<String> foldersNeedingUpdate = new HashSet<String>();
	
	/**
	 * Sends locally changed message flags (moved, deleted, read, flagged, answered) to the server.
	 * 
	 * @return true if any flags were updated, false otherwise
	 * @throws IOException
	 * @throws SyncFailedException
	 * @throws ShutdownPreventerException
	 */
	boolean handleFlagChanges() throws IOException, 
		SyncFailedException, ShutdownPreventerException {
		boolean did_something = false; // assume nothing done

		final FlagChangeHandler serverDeleteQueue = new FlagChangeHandler("SvrDelete", 8, "+flags.silent (\\deleted)", false);
		final FlagChangeHandler serverUndeleteQueue = new FlagChangeHandler("SvrUndelete", 8, "-flags.silent (\\deleted)", false);
		final FlagChangeHandler serverFlagQueue = new FlagChangeHandler("SvrFlag", 8, "+flags.silent (\\flagged)", false);
		final FlagChangeHandler serverUnflagQueue = new FlagChangeHandler("SvrUnflag", 8, "-flags.silent (\\flagged)", false);
		final FlagChangeHandler serverReadQueue = new FlagChangeHandler("SvrRead", 8, "+flags.silent (\\seen)", false);
		final FlagChangeHandler serverUnreadQueue = new FlagChangeHandler("SvrUnread", 8, "-flags.silent (\\seen)", false);
		final FlagChangeHandler serverAnsweredQueue = new FlagChangeHandler("SvrAnswered", 8, "+flags.silent (\\answered)", false);

		// The order here is the order of the STORE commands; deletes are sent before reads and
		// flags.
		final FlagChangeHandler changeLists[] = { serverDeleteQueue, serverUndeleteQueue, serverReadQueue, serverUnreadQueue,
				serverFlagQueue, serverUnflagQueue, serverAnsweredQueue };
		final List<Email> syncedMsgs = new ArrayList<Email>();

		try {
			final List<ActiveRecordSlice> sliceList = ActiveRecord.find(mailFolder.folderEntries.sqlAll(Email.class)
					.slices("uid","flags","lastSyncedFlags")
					.where("flags != lastSyncedFlags"));
			if (!sliceList.isEmpty()) {
				if (logger.isFinerLoggable) {
						logger.finer(stateMachine.getProcessName() + ", flag check for " +
								stateMachine.mailFolder.getName() + ", changed: " + sliceList.size());
				}
				try {
					for (final ActiveRecordSlice slice: sliceList) {
					    final Email msg = (Email)(slice.getRecord());
					    
					    int uid = (Integer)slice.getField("uid");
					    final int flags = (Integer)slice.getField("flags");
					    final int oldFlags = (Integer)slice.getField("lastSyncedFlags");
					    if (logger.isFinerLoggable) {
					        logger.finer(stateMachine.getProcessName() + ", message " + uid + " flags were " + oldFlags + ", now " + flags);													
					    }
					    // XOR leaves only the bits that differ, e.g. old 0x21 and new 0x01 give
					    // 0x20, an unflag.
					    final int changed_bits = oldFlags ^ flags;
					    
					    /* if a message is to be moved (0x800), handle that first and don't * 
						 * try sending other flags                                          */
						if (((changed_bits & 0x800) != 0) && ((flags & 0x800) != 0)) {
						    moveMessage(protocolClient, msg);
						    did_something = true;
						} else {

							/* if the message is New, we have no UID to perform server operations on */
							if (msg.getUid() == 0) {
							    // Skipped before lastSyncedFlags is saved, so the change is seen
							    // again on the next pass.
							    continue;
							}
						    
							/* 0x100: deleted */
							if ((changed_bits & 0x100) != 0) {
								if ((flags & 0x100) != 0) {
										serverDeleteQueue.add(uid);
								} else {
										serverUndeleteQueue.add(uid);
								}
							}

							/* 0x1: read */
							if ((changed_bits & 1) != 0) {
								if ((flags & 1) != 0) {
										serverReadQueue.add(uid);
								} else {
										serverUnreadQueue.add(uid);
								}
							}
							
							/* 0x20: flagged */
							if ((changed_bits & 0x20) != 0) {
								if ((flags & 0x20) != 0) {
										serverFlagQueue.add(uid);
								} else {
										serverUnflagQueue.add(uid);
								}
							}							
							
							/* 0x8: answered */
							if (((changed_bits & 8) != 0) && ((flags & 8) != 0)) {
									serverAnsweredQueue.add(uid);
							}
							
							// Saved only after the STOREs succeed, so a failed STORE is
							// retried from these flags.
							msg.setLastSyncedFlags(flags);
							syncedMsgs.add(msg);
						}
					}
					for (String fn : foldersNeedingUpdate) {
					    try {
					        ImapFolder folder = ActiveRecord.findFirst(stateMachine.acct.getFolders().sqlAll(ImapFolder.class).
					                where("folderName = ?", fn));
					        if (folder != null) {
					            stateMachine.updateFolder(folder);
					        } else {
					            logger.warning(stateMachine.getProcessName() + ", cannot find destination folder: " + fn);
					        }
                        } catch (ActiveRecordException e) {
                            logger.warning(stateMachine.getProcessName() + ", looking up destination folder: " + fn, e);
                        }
					}
				} catch (ActiveRecordException e) {
					logger.warning(stateMachine.getProcessName() + ", setting lastSyncedFlags", e);
				}
			}
		} catch (ActiveRecordException e) {
			logger.warning(stateMachine.getProcessName() + ", getting list of messages with flag changes");
		}
		// Runs even after database errors, so whatever was queued is always sent.
		// After a failed STORE nothing is saved and nothing is reported as done, so the main
		// loop does not resend it over and over; a later pass retries it. Only lastSyncedFlags is
		// written, so a flag changed while the STOREs ran is kept and sent on the next pass.
		boolean allStored = true;
		boolean stored = false;
		for (FlagChangeHandler q : changeLists) {
		    stored |= q.storeChanges();
		    allStored &= q.items.isEmpty();
		}
		if (allStored) {
		    did_something |= stored;
		    try {
		        for (Email msg : syncedMsgs) {
		            msg.update("lastSyncedFlags");
		        }
		    } catch (ActiveRecordException e) {
		        logger.warning(stateMachine.getProcessName() + ", setting lastSyncedFlags", e);
		    }
		}
        return did_something;
	}

	/** Issues commands necessary to move a message to a different folder */
	private void moveMessage(final ImapProtocolClient protocolClient, final Email msg)
			throws InterruptedIOException, IOException, SyncFailedException, ActiveRecordException, ShutdownPreventerException {
		
			String fn = msg.getMoveFolder();
			
			if (fn == null) {
				logger.warning(stateMachine.getProcessName() + ", moveMessage has null move folder");
			} else {
			
			foldersNeedingUpdate.add(fn);
			// Messages without a server UID cannot be copied, so they are appended and the local
			// copy is deleted.
			if ((msg.isNew()) || (msg.getUid() == 0)) {
				/* no UID, so APPEND the message to the destination folder and delete the local copy */
				ImapAppendCommandHandler append = new ImapAppendCommandHandler(protocolClient, msg);
				int response = append.waitForResponse();
				// A response code of 1 means success throughout this class.
				if (ImapResponseCode.OK != response) {
					/* on failure, put the message back into the drafts folder and mark it as errored */
					logger.fine(stateMachine.getProcessName() + ", APPEND failed...");
					ImapFolder folder = (ImapFolder)stateMachine.acct.getDraftsFolder();
					// With no drafts folder the message stays in its current folder but is still
					// marked errored.
					if (folder != null) {
					    msg.folder.set(folder);
					}
					msg.setMoveFolder(null);
					msg.setToBeMoved(false);
					msg.setError(true);
					msg.setInvisible(false);
					msg.save();
					stateMachine.syncListener.onMailMoveFailed(msg, append.resultString);
				} else {
					logger.fine(stateMachine.getProcessName() + ", APPEND succeeded");
					msg.delete();
				}
			} else {
				/* message has UID, so COPY it and mark the original deleted */
				String commandString = "UID COPY " + msg.getUid() + " " + ImapProtocolClient.encodeFolderName(fn);
				int response = protocolClient.sendSingleCommand(commandString);
				// The deleted flag is cleared so the failed move does not remove the original.
				if (ImapResponseCode.OK != response) {
					msg.setDeleted(false);
					logger.warning(stateMachine.getProcessName() + ", message failed to move to folder " + fn +
							" due to error: " + ImapResponseCode.getName(response));
					msg.setToBeMoved(false);
					/* TODO: how to handle a move failure? Set to failed state, add error code */
					msg.save();
				} else {
					/* the new item's UID is not learned; the UIDPLUS extension is not handled */
					msg.setRead(true);
					// The deleted flag is sent as a STORE on a later pass, because lastSyncedFlags
					// is left unchanged here.
					msg.setDeleted(true);
					logger.fine(stateMachine.getProcessName() + ", COPY " + msg.getUid() + ": " + msg.getPreviewText() + " succeeded");
					msg.setToBeMoved(false);
					msg.save();
				}
			}
		}
	}

	/**
	 * Collects UIDs for one STORE variant and sends them as a single command.
	 */
	private class FlagChangeHandler {
		private static final long serialVersionUID = 1L;
		
		private String commandString;
		private String queueName;
		private boolean expungeAfter;
		
	FlagChangeHandler(String a_queueName, int startSize, String a_command, boolean a_expungeAfter) {
				queueName = a_queueName;
				commandString = a_command;
				expungeAfter = a_expungeAfter;
			}
			private ArrayList<Integer> items = new ArrayList<Integer>();
			Object getName() {
				return queueName;
			}
			void add(int val) {
				items.add(val);
			}
			
			class UidGroup {
				/**
				 * Inclusive range; toString gives "5" for 5..5 and "5:7" for 5..7.
				 */
				int first;
				int last;
				UidGroup(int a,int b) {
					first = a;
					last = b;
				} 
				public String toString() {
					if (first == last) {
						return String.valueOf(first);
					}
					return first + ":" + last;
				}
			}
			/** Builds an IMAP UID set, collapsing consecutive UIDs into ranges */
			String makeUidString() {
				// Sorting is needed so adjacent UIDs form runs; this reorders items in place.
				Collections.sort(items);
				boolean in_group = false;
				int cp;
				int firstUid = 0, lastUid = 0;
				ArrayList<UidGroup> groups = new ArrayList<UidGroup>();
				for (int uid : items) {
					cp = uid;
					// Duplicate UIDs are not merged: 3,3 gives "3,3", while 3,4,5,9 gives "3:5,9".
					if (in_group && cp == lastUid + 1) {
						lastUid++;
					} else {
						if (in_group) {
							groups.add(new UidGroup(firstUid, lastUid));
						}
						in_group = true;
						firstUid = cp;
						lastUid = cp;
					}
				}
				if (in_group) {
					groups.add(new UidGroup(firstUid, lastUid));
				}
				StringBuffer buf = new StringBuffer();
				boolean first = true;
				for (UidGroup g : groups) {
					if (first) {
						first = false;
					} else {
						buf.append(",");
					}
					buf.append(g);
				}
				return buf.toString();
			}
		public boolean storeChanges()
				throws InterruptedIOException, IOException,
				SyncFailedException, ShutdownPreventerException {
			// An empty queue sends nothing and returns false.
			if (items.size() > 0) {
				StringBuffer cmd = new StringBuffer("uid store ");
				String us = makeUidString();
				cmd.append(us);
				cmd.append(" ");
				cmd.append(commandString);
				if (protocolClient.sendSingleCommand(cmd.toString()) == ImapResponseCode.OK) {
					// On failure the items are kept, so the same UIDs are retried on the next
					// call.
					items.clear();
				} else {
					// TODO: figure out whether / how to recover
					logger.warning(stateMachine.getProcessName() + ", command failed: " + cmd.toString());
				}
				// Expunge runs whether or not the STORE succeeded.
				if (expungeAfter) {
					protocolClient.sendSingleCommand("expunge");
				}
				// Returns true whenever a command was sent, even if it failed.
				return true;
			} else {
				return false;
			}
		}
	}
}
