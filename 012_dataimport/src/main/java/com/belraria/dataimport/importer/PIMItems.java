/*
 * Holds, for contacts, events, tasks and memos, the total counted in the source file and the
 * number saved so far. PIMImporter fills the totals in its constructor and raises a saved count by
 * one per imported item.
 */
package com.belraria.dataimport.importer;

public class PIMItems {
	/**
	 * Totals start at 0 and come from grep line counts. Nothing here keeps them consistent with
	 * the saved counts.
	 */
	private int totalContacts;
	private int	totalEvents;
	private int totalTasks;
	private int totalMemos;
	
	/**
	 * Saved counts start at 0 and only grow through their setters. Resetting them before a new
	 * import is up to the caller.
	 */
	private int savedContacts;
	private int	savedEvents;
	private int savedTasks;
	private int savedMemos;

	public PIMItems() {
	}
	
	public int getTotalContacts() {
		return totalContacts;
	}
	
	public int getTotalEvents() {
		return totalEvents;
	}
	public int getTotalTasks() {
		return totalTasks;
	}
	public int getTotalMemos() {
		return totalMemos;
	}
	public int getSavedContacts() {
		return savedContacts;
	}
	
	public int getSavedEvents() {
		return savedEvents;
	}
	public int getSavedTasks() {
		return savedTasks;
	}
	public int getSavedMemos() {
		return savedMemos;
	}
	public void setTotalContacts(int totalContacts) {
		this.totalContacts = totalContacts;
	}
	public void setTotalEvents(int totalEvents) {
		this.totalEvents = totalEvents;
	}
	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}
	public void setTotalMemos(int totalMemos) {
		this.totalMemos = totalMemos;
	}
	public void setSavedContacts(int savedContacts) {
		this.savedContacts = savedContacts;
	}
	public void setSavedEvents(int savedEvents) {
		this.savedEvents = savedEvents;
	}
	public void setSavedTasks(int savedTasks) {
		this.savedTasks = savedTasks;
	}
	public void setSavedMemos(int savedMemos) {
		this.savedMemos = savedMemos;
	

}
}
