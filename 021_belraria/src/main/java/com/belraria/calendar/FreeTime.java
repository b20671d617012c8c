package com.belraria.calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONSerializable;

/**
 * Doubly linked list of free decimal-hour intervals that is cut by adding event times.
 */
public class FreeTime implements JSONSerializable {
	/**
	 * Empty nodes stay in the list so the links still hold, and are skipped when serialized.
	 */
	protected static final int EMPTY = -1; 
	FreeTime previous = null;
	FreeTime next = null;
	int startDecimal = EMPTY;
	int endDecimal = EMPTY;
	
	FreeTime(int _start, int _end) {
		startDecimal = _start;
		endDecimal = _end;
	}
	
	synchronized void addEventTime(int _start, int _end) {
		// recursively ask the next group if necessary
		if (isEmpty()) {
			if(next != null){
				next.addEventTime(_start, _end);
			}
			return;
		}
		// An event inside the range splits it: this node keeps [start, eventStart] and a new node
		// after it holds [eventEnd, end].
		if(_start >= startDecimal && _end <= endDecimal) { /* event is wholly contained */
			if(next == null) { /* is last time range */
				next = new FreeTime(_end, endDecimal);
				next.previous = this;				
			} else { /* is in the middle somewhere */
				FreeTime newNext = new FreeTime(_end, endDecimal);
				newNext.previous = this;
				newNext.next = next;
				next.previous = newNext;
				next = newNext;	
			}
			endDecimal = _start;
		} else if (_start <= startDecimal && _end >= endDecimal) { /* event totally overlaps entire timerange */
			setEmpty();
			if (next!= null) {
				next.addEventTime(_start, _end);				
			}
		} else if (_start >= startDecimal && _start <= endDecimal && _end > endDecimal) { /* event overlaps range but starts inside timerange */
			endDecimal = _start;
			if (next!= null) {
				next.addEventTime(_start, _end);				
			}			
		} else if (_start < startDecimal && _end >= startDecimal && _end <= endDecimal) { /* event overlaps range but ends inside timerange */
			// Later nodes lie after this range, so a cut at the front needs no passing on.
			startDecimal = _end;						
		} else { /* event doesn't overlap this time range */
			if(_start > endDecimal){
				if (next!= null) {
					next.addEventTime(_start, _end);				
				}			
			} else{
				// Only an event wholly before this node reaches here; anything else means the list
				// order broke.
				if(_end >= startDecimal) {
					throw new RuntimeException("There's a bug in the FreeTime.addTime() method!");	
				}
			}
		}
	}	
	
	protected void setEmpty(){
		startDecimal = EMPTY;
		endDecimal = EMPTY;
	}
	
	protected boolean isEmpty(){
		if(startDecimal == EMPTY || endDecimal == EMPTY || startDecimal == endDecimal) {
			return true;
		}
		return false;
	}
	
	public synchronized FreeTime getRoot() {
		return getRootRecursively(this);
	}
	
	private FreeTime getRootRecursively(FreeTime node){
		if(node.previous == null) {
			return node;
		}
		return getRootRecursively(node.previous);
	}
	
	public JSONObject toJSONObject() {
		JSONObject obj;
		try {
			// Wraps the list under freeTimes; if the parse fails, an empty object
			// is returned after the stack trace.
			obj = new JSONObject("{\"freeTimes\":" + toJSONString() + "}");
			return obj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new JSONObject();
	}
    
	public String toJSONString(){
		
		final StringBuilder json = new StringBuilder(4 * 1024);
		
		json.append("[");

		Boolean firstNode = true;
		FreeTime currNode = getRoot();
		while(currNode != null){
			
			// Gaps touching midnight, 0 or 2400, are not reported as free time.
			if(currNode.isEmpty() || currNode.startDecimal == 0 || currNode.endDecimal == 2400){
				currNode = currNode.next;
				continue;
			}
			
			// Only append a comma after the first JSON representation of free time
			if(!firstNode)
				json.append(",");

			// Taken before the start adjustment below, so duration can exceed end minus the
			// reported start.
			final int duration = currNode.endDecimal - currNode.startDecimal;
			
			// make sure that no events are overlapping with each other in free time box
			if(currNode.previous != null && currNode.startDecimal - currNode.previous.endDecimal < 50) {
				currNode.startDecimal = currNode.previous.endDecimal + 50;
			}

			json.append("{");
			json.append("\"start_decimal\":");
			json.append(currNode.startDecimal);
			json.append(",");
			json.append("\"end_decimal\":");
			json.append(currNode.endDecimal);
			json.append(",");
			json.append("\"duration\":");
			json.append(duration);
			json.append("}");
				
			currNode = currNode.next;
			firstNode = false;
		}
		
		json.append("]");
		
		return json.toString();
	}
}
