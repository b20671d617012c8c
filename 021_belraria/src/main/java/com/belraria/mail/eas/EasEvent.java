package com.belraria.mail.eas;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.CalendarEventAttendee;

/**
 * A calendar event of an EAS calendar. eventId is the server's id; clientId the id an event
 * created here is sent under until the server gives it one. guid is the meeting's UID;
 * exceptionStartTime is set on the exceptions of a recurring event (the original time of the
 * occurrence they replace), and isDeleted marks a deleted occurrence while parsing.
 */
public class EasEvent extends CalendarEvent implements EasItem {
	private static final long serialVersionUID = 1L;

	protected String eventId;
	protected String clientId;
	protected String extraCrap;
	protected int busyStatus;
	public String guid;
	public long exceptionStartTime;
	public transient boolean isDeleted;

	public EasEvent() {
	}


	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getExtraCrap() {
		return extraCrap;
	}

	public void setExtraCrap(String extraCrap) {
		this.extraCrap = extraCrap;
	}

	public int getBusyStatus() {
		return busyStatus;
	}

	public void setBusyStatus(int busyStatus) {
		this.busyStatus = busyStatus;
	}

	public long getExceptionStartTime() {
		return exceptionStartTime;
	}

	/** The attendee marked as organizer, or null. */
	public CalendarEventAttendee getOrganizer() throws ActiveRecordException {
		// The first attendee with the organizer flag wins; with no such attendee the result is
		// null.
		for (CalendarEventAttendee a : attendees.getAll()) {
			if (a.organizer)
				return a;
		}
		return null;
	}

	public String getName() {
		return subject;
	}

	public Class<? extends ActiveRecordBase> getItemClass() {
		// getClass() rather than a literal class, so a subclass reports its own record class.
		return getClass();
	}

	public String getRemoteId() {
		return eventId;
	}

	public void setRemoteId(String id) {
		eventId = id;
	}

	public void updateRemoteId() {
		try {
			// Only the eventId column is written; other fields changed in memory stay unsaved, and
			// the name must match the field.
			update(new String[] { "eventId" });
		} catch (ActiveRecordException e) {
			// the id is sent again on the next sync
		}
	}

	/** An exception of a recurring event is sent within its parent. */
	public boolean hasParent() {
		try {
			// An associate id of 0 means no parent; a failed lookup is treated as a top-level
			// event too.
			return parent.getAssociateId() != 0;
		} catch (ActiveRecordException e) {
			return false;
		}
	}

	public long getParentId() throws ActiveRecordException {
		// Unlike hasParent, a failed lookup is thrown to the caller here.
		return parent.getAssociateId();
	}
}
