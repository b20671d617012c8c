/*
 * Wraps a service message with a last-update time; updateLastDate stores the current time in
 * milliseconds and returns the previous value, zero at first.
 */
package com.belraria.tasks;

import com.belraria.luna.service.ServiceMessage;

import java.util.Calendar;

class AppNotifier {

	ServiceMessage msg;

	long lastDate;

	public AppNotifier(ServiceMessage msg) {
		this.msg = msg;
	}

	String getId() {
		return msg == null ? null : msg.getId();
	}

	long updateLastDate() {
		long result = lastDate;
		lastDate = Calendar.getInstance().getTimeInMillis();
		return result;
	}
}
