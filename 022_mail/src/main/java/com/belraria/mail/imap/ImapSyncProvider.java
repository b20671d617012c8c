/*
 * Lists what a sync worker exposes to its callers: thread control (start, run, attention, cancel,
 * isAlive, stopped), queueing of message body, part and delete requests, power events, cancelling
 * attachment loads, and reading or re-queueing pending attachment load requests, plus checks of
 * the current network and whether a connection state change should restart it.
 */
package com.belraria.mail.imap;

import com.belraria.mail.ConnectionState;
import com.belraria.mail.Email;
import com.belraria.mail.SyncableEmailFolder;
import com.belraria.mail.transports.PartListener;
import com.belraria.mail.transports.SyncListener;
import com.belraria.pim.Part;

import java.util.List;

public interface ImapSyncProvider {

	void start();
	void run();
	void attention();

	void cancel();
	boolean isAlive();

	void queueLoadPart(ImapFolder folder, Email e, Part p, PartListener q, boolean first);
	void queueLoadMessageBody(ImapFolder folder, Email e, PartListener pl, boolean a_next);
	SyncListener getSyncListener();

	SyncableEmailFolder getFolder();
	void queueSyncDelete(Email e);
	void powerActivityEnd();
	void onPowerResume();
	boolean cancelLoadAttachment(Part part);
	boolean stopped();
	void requeueRequests(List<AttachmentLoadRequest> attachment_load_requests);
	List<AttachmentLoadRequest> getPendingAttachmentLoadRequests();
	boolean isConnectedOnWifi();
	boolean shouldRestartAfterConnectionStateChanged(ConnectionState connectionState);

}
