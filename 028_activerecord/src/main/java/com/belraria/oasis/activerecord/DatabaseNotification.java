package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * The payload of a database notification message: the events of one committed transaction
 * (or of custom notifications) that concern the observer.
 */
public class DatabaseNotification {

	List<Event> events;

	public DatabaseNotification(List<Event> events) {
		// Keeps the given list itself, so later changes to it show through getEvents.
		this.events = events;
	}

	public List<Event> getEvents() {
		return events;
	}
}
