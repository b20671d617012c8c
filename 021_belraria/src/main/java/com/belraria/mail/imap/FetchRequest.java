/*
 * Builds and runs an IMAP UID FETCH for one body part of a message and reports its progress. One
 * constructor takes the part directly. The other looks up the message's first part with a matching
 * location, which may come back null. execute sends the command through
 * ImapFetchBodyPartCommandHandler and passes this request along. started, syncProgress and done
 * forward status codes 1 to 3 to the part listener. cancel only sets a flag, and execute and
 * onError turn that flag into status 4.
 */
package com.belraria.mail.imap;

import com.belraria.mail.Email;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.transports.PartListener;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.Part;

import java.io.IOException;
import java.io.InterruptedIOException;

class FetchRequest implements ImapRequest {
	private final Email msg;
	private final Part part;	
	private final String location;
	private final int uid;
	private final int rcode;
	private final ImapSyncStateMachine stateMachine;
    private final ImapProtocolClient protocolClient;
    private final PartListener partListener;
    private final SyncListener syncListener;
	
    private boolean cancelled = false;
		
	/**
	 * uid and location are read from email and part here, so both must be non-null when this
	 * constructor runs.
	 */
	FetchRequest(ImapSyncStateMachine a_stateMachine, ImapProtocolClient a_protocolClient, int loadPart, Email email, Part part,
			SyncListener syncListener, PartListener listener) {

        this.protocolClient = a_protocolClient;
        this.stateMachine = a_stateMachine;
		this.rcode = loadPart;
		this.msg = email;
		this.part = part;
		this.uid = msg.getUid();
		this.location = part.getLocation();
		this.partListener = listener;
		this.syncListener = syncListener;
	}
	
	/**
	 * If the location lookup yields null, part stays null. execute then reports start and finish
	 * with total 0 and sends no command.
	 */
	FetchRequest(ImapSyncStateMachine a_stateMachine, ImapProtocolClient a_protocolClient, int loadText, Email email, String loc, SyncListener a_syncListener,
			PartListener a_partListener) throws ActiveRecordException {
		this.protocolClient = a_protocolClient;
		this.stateMachine = a_stateMachine;
        this.rcode = loadText;
		this.msg = email;
		this.uid = email.getUid();
		this.location = loc;
		this.syncListener = a_syncListener;
		this.partListener = a_partListener;
		/* find the part that we have for this location */
		this.part = ActiveRecord.findFirst(msg.parts.sqlAll().where("location=?",loc));
	}

	public void execute() throws ActiveRecordException, InterruptedIOException, IOException, 
		SyncFailedException, ShutdownPreventerException {
		if (part == null) {
			/* if we have no part object, nothing to do */
			started(0);
			done(0);
			return;
		}
		
		if (cancelled) {
			reportCancelled();
		}

		StringBuffer cmd = new StringBuffer();
		// Only rcode 4 and 16384 build a command; any other value sends nothing and reports no
		// status. Example: uid 42 and location "1.2" give "UID FETCH 42 BODY.PEEK[1.2]".
		switch (rcode) {
		case 4:     // text request
		case 16384: // attachment request
		    cmd.append("UID FETCH "); // return as UID FETCH not FETCH
		    cmd.append(uid);
		    cmd.append(" BODY.PEEK["); // use PEEK to avoid setting the \Seen flag
		    cmd.append(location);
		    cmd.append("]");
		    ImapFetchBodyPartCommandHandler fetchCommand = new ImapFetchBodyPartCommandHandler(protocolClient, cmd.toString(), this, rcode, msg, part);
		    fetchCommand.storeResultData();
		    break;
		}
	}
	
	/**
	 * Status 1 is sent only when rcode is 4, so a request with rcode 16384 gets no start
	 * notification.
	 */
	void started(int total) {
		// status 1: download started
		if (rcode == 4 && partListener != null) {
			partListener.onPartStatus(1, 0, total);
		}
	}
	
	/**
	 * powerActivityProgress is called on every progress step, even with no part listener. Its
	 * ShutdownPreventerException goes up to the caller.
	 */
	void syncProgress(int read, int total) throws ShutdownPreventerException {
		// status 2: download progress
		if (partListener != null) {
			partListener.onPartStatus(2, read, total);
		}
		
		stateMachine.powerActivityProgress();
	}
	
	/**
	 * When there is no part listener, the change goes to syncListener instead, so that listener
	 * must be non-null in this case.
	 */
	void done(int total) {
		// status 3: download finished
		if (partListener != null) {
			partListener.onPartStatus(3, total, total);
			partListener.onMailLoaded(msg);
		} else {
			syncListener.onMailChanged(msg);
		}
	}

    /** Called to cancel this FETCH */
    public void cancel() {

        if (part != null) {
            ImapConfig.logger.warning("cancel() for part " + part.getId());
        }
        // Only the flag is set here. The request's own checks in execute and onError act on it
        // later.
        cancelled = true;
    }

    /** Reports that FETCH was cancelled */
    private void reportCancelled() {
        if (part != null) {
            ImapConfig.logger.warning("reportCancelled for part " + part.getId());
        }
        // status 4: download cancelled
        if (partListener != null) {
            partListener.onPartStatus(4, 0, 0);
        }
    }

    /**
     * After cancel, errors are reported as a status 4 cancellation, and the throwable is not
     * passed to the listener.
     */
    public void onError(Throwable t) {

        if (cancelled) {
            reportCancelled();
            return;
        }
        // Report this error to the UI.
        if (partListener != null) {
            partListener.onError(t);
        }
    }

	public String toString() {
        if (part != null) {
            return "FetchRequest: part=" + part.getId();
        }
        else if (msg != null) {
            return "FetchRequest: msg uid=" + msg.getUid();
        }
        else {
            return "FetchRequest: other";
        }
	}

	Part getPart() {
		return part;
	}

	PartListener getPartListener() {
		return partListener;
	}

    public boolean cancelled() {
        return this.cancelled;
    }
}
