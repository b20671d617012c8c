package com.belraria.pimsync.services;

import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEvent;

/**
 * A calendar sync engine: the calendar and event classes of its account type.
 */
public interface CalendarSyncService extends PIMSyncEngine {
	/**
	 * The Calendar subclass of this account type. Events use the class below.
	 */
	Class<? extends Calendar> getCalendarClass();

	Class<? extends CalendarEvent> getCalendarEventClass();
}
