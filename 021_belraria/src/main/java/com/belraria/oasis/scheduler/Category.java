package com.belraria.oasis.scheduler;

/*Predefined categories with default priorities and prereqs.  Their priorities and
  prereqs can be changed should the defaults not be satisfactory
  (ie. Category.WEB_APP.setPriority(xxx)).*/

public class Category {
	/**
	 * The constants are shared mutable instances, so a setter call on one changes it for every job
	 * that uses it.
	 */
	public static final Category WEB_APP = new Category(5, Prereq.calculateInt(Prereq.DATA_CONNECTED));
	public static final Category SYNC_JOB = new Category(4, Prereq.calculateInt(Prereq.DATA_CONNECTED));
	public static final Category LONG_SYNC_JOB = new Category(4, Prereq.calculateInt(Prereq.DATA_CONNECTED, Prereq.POWER_CHARGING));
	public static final Category MESSAGING = new Category(5, Prereq.calculateInt(Prereq.DATA_CONNECTED));

	private int prereqs = 0;
	private int priority = 0;

	public Category(int pri, int pre) {
		this.priority = pri;
		this.prereqs = pre;
	}

	public int getPrereqs() {
		return prereqs;
	}

	public void setPrereqs(int pre) {
		this.prereqs = pre;
	}

	/**
	 * Takes individual Prereq flags and ORs them into one mask, unlike setPrereqs(int), which
	 * takes a ready mask.
	 */
	public void setPrereqs(int ...list) {
		this.prereqs = Prereq.calculateInt(list);
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int pri) {
		this.priority = pri;
	}
}
