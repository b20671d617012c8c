/*
 * Callback that receives a batch of events in one call.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

public interface Observer {
	
	void onEvent(List<Event> events);

}
