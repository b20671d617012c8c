package com.belraria.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Assigns overlapCount, the number of columns, and overlapIndex, the column, to the events of one
 * day.
 */
class EventOverlapCalculator {
	
	public static class StartWithinModelComparator implements Comparator<EventOccurrence> {
	    public int compare(EventOccurrence o1, EventOccurrence o2) throws ClassCastException {
	    	int startDecimal1 = o1.startDecimal;
	    	int startDecimal2 = o2.startDecimal;
	        // Signum of the difference; decimals stay within a day, so the subtraction cannot
	        // overflow.
	        return Integer.signum(startDecimal1 - startDecimal2);
	    }
	}
	
	public static void calculateOverlaps(final List<EventOccurrence> events) {
		if(events.isEmpty()) return;
		// Sorts the caller's list in place.
		Collections.sort(events, new StartWithinModelComparator());
		
		final ArrayList<ArrayList<EventOccurrence>> groups = new ArrayList<ArrayList<EventOccurrence>>();
		
		//divide events into collision groups
		ArrayList<EventOccurrence> lastGroup = null;
		// Seeded with the first start, so the first event always opens a new group.
		int lastGroupEnd =events.get(0).startDecimal;

		for(final EventOccurrence e : events) {
			int start = e.startDecimal;
			int end = e.endDecimal;
			
			// Events touching end to start do not overlap; 1000-1050 and 1050-1100 fall into
			// separate groups.
			if(start < lastGroupEnd) {
				assert lastGroup != null;
				lastGroup.add(e);
				if(end > lastGroupEnd)  lastGroupEnd = end;
			}
			else{
				lastGroup = new ArrayList<EventOccurrence>();
				lastGroup.add(e);
				lastGroupEnd = end;
				groups.add(lastGroup);
			}
		}
	
		// setup and fill the overlapping rows in each group. 
		// this makes use of the fact that events are sorted by start time
		for(final ArrayList<EventOccurrence> group : groups){
			final class Row {
				public final ArrayList<EventOccurrence> members = new ArrayList<EventOccurrence>();
				public final int index;
				
				public Row(int _index, EventOccurrence first) {
					index = _index;
					addEvent(first);
				}
				
				/**
				 * Members are in start order, so the scan stops at the first member starting at or
				 * after this event's end.
				 */
				public boolean addEvent(EventOccurrence event) {
					for(final EventOccurrence member : members) {
						if(member.startDecimal >= event.endDecimal) {
							break;
						}
						if(member.endDecimal > event.startDecimal) {
							return false;
						}
					}
					members.add(event);
					event.overlapIndex = index;
					return true;
				}
			}
			
			final ArrayList<Row> rows = new ArrayList<Row>();
	
			events_loop: for(final EventOccurrence event : group) {
				for(final Row row : rows) {
					// First fit: each event goes into the lowest row where it does not collide.
					if(row.addEvent(event)) continue events_loop;
				}
				//if the event didn't fit into any of the existing rows, create a new row
				rows.add(new Row(rows.size(), event) );
			}
			
			// set the group's collision count, identical to the group's number of rows
			final int overlapCount = rows.size();
			for(final EventOccurrence event : group) {
				event.overlapCount = overlapCount;
			}
		}
	}
	
}
