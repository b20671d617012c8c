package com.belraria.mail.eas;

import java.util.concurrent.atomic.AtomicLong;

/** One directory (GAL) search: the text searched for and the range of hits wanted. */
public class GALQuery {
	private static final AtomicLong ids = new AtomicLong();

	/**
	 * Each query gets a distinct, increasing id, also when created on several threads.
	 */
	private final long id = ids.incrementAndGet();
	private final String target;
	private int start = 0;
	private int end = 99;

	public GALQuery(String target) {
		this.target = target;
	}

	public long getId() {
		return id;
	}

	public String getTarget() {
		return target;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/** limit hits starting at offset; a limit below 1 keeps the default of 100. */
	public void setOffsetLimit(int offset, int limit) {
		start = Math.max(0, offset);
		// end is inclusive: offset 20 and limit 10 give hits 20 to 29; the defaults 0 and 99 are
		// the first 100.
		end = start + (limit > 0 ? limit : 100) - 1;
	}
}
