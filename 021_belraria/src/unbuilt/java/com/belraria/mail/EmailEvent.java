/*
 * Immutable event for one step in loading an email attachment, built only through the static
 * factories, each of which fixes the event type. It wraps the SyncRequest passed to the factory:
 * getPart reads the attachment part from it and getMsg the message. The progress value applies
 * only to progress and completion events.
 */
package com.belraria.mail;

import com.belraria.pim.Part;

public class EmailEvent {
	
	private final SyncRequest req ;
	private final int type;
	private final int progress;
	
	public static final int ATTACHMENT_LOAD_NOT_STARTED_EVENT = -1;
	public static final int ATTACHMENT_LOAD_QUEUED_EVENT = 0;
	public static final int ATTACHMENT_LOAD_STARTED_EVENT = 1;
	public static final int ATTACHMENT_LOAD_PROGRESS_EVENT = 2;
	public static final int ATTACHMENT_LOAD_COMPLETED_EVENT = 3;
	public static final int ATTACHMENT_LOAD_STOPPED_EVENT = 4;
	public static final int ATTACHMENT_LOAD_NOT_FOUND_EVENT = 5;
	
	private EmailEvent (SyncRequest req, int type, int progress) {
		this.req = req;
		this.type = type;
		this.progress = progress;
	}

	/**
	 * Used for types that carry no progress value; progress stays 0.
	 */
	private EmailEvent (SyncRequest req, int type) {
		this.req = req;
		this.type = type;
		this.progress = 0;
	}
	
	public int getType() {
		return type;
	}
		
	public static EmailEvent createAttachmentLoadNotStartedEvent (SyncRequest req) {
		return new EmailEvent(req, ATTACHMENT_LOAD_NOT_STARTED_EVENT);
	}

	public static EmailEvent createAttachmentLoadQueuedEvent (SyncRequest req) {
		return new EmailEvent(req, ATTACHMENT_LOAD_QUEUED_EVENT);
	}
	
	public static EmailEvent createAttachmentLoadStartedEvent (SyncRequest req) {
		return new EmailEvent(req, ATTACHMENT_LOAD_STARTED_EVENT);
	}

	public static EmailEvent createAttachmentLoadProgressStartedEvent (SyncRequest req, int progress) {
		return new EmailEvent(req, ATTACHMENT_LOAD_PROGRESS_EVENT, progress);
	}
	
	public static EmailEvent createAttachmentLoadCompletedEvent (SyncRequest req) {
		// A completed load always reports progress 100.
		return new EmailEvent(req, ATTACHMENT_LOAD_COMPLETED_EVENT, 100);
	}
	
	public static EmailEvent createAttachmentLoadStoppedEvent (SyncRequest req) {
		return new EmailEvent(req, ATTACHMENT_LOAD_STOPPED_EVENT);
	}
	
	public static EmailEvent createAttachmentLoadNotFoundEvent (SyncRequest req) {
		return new EmailEvent(req, ATTACHMENT_LOAD_NOT_FOUND_EVENT);
	}
	
	public int getLoadProgress() {
		// Only progress and completion events carry a value; every other type reads as 0.
		if (type == ATTACHMENT_LOAD_PROGRESS_EVENT || type == ATTACHMENT_LOAD_COMPLETED_EVENT)
			return progress;
		return 0;
	}
	
	public Part getPart() {
		// NOT_STARTED and NOT_FOUND events return null; for the other five types, req.data must
		// hold a Part or the cast throws ClassCastException.
		if (type == ATTACHMENT_LOAD_PROGRESS_EVENT ||
			type == ATTACHMENT_LOAD_STARTED_EVENT ||
			type == ATTACHMENT_LOAD_STOPPED_EVENT ||
			type == ATTACHMENT_LOAD_QUEUED_EVENT ||
			type == ATTACHMENT_LOAD_COMPLETED_EVENT) {
			return (Part)req.data;
		}
		return null;
	}
	
	public Email getMsg() {
		// req must be non-null for this method and for getPart, since the factories pass it
		// through unchecked.
		return req.msg;
	}
	
	public SyncRequest getSyncRequest() {
		return req;
	}
}
