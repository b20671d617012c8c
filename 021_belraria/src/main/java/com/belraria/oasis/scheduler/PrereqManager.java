package com.belraria.oasis.scheduler;

/**
 * Prerequisite manager that checks Prereq bitmasks against a delegate ControllerListener.
 */
public class PrereqManager {
	
	private ControllerListener manager = null;

	/**
	 * With no delegate every prereq counts as unmet, so any job that has prereqs will wait.
	 */
	public boolean isPrereqMet(int prereq) {
		if(manager == null) {
			return false;
		}
		return manager.isPrereqMet(prereq);
	}

	public void setManager(ControllerListener manager) {
		this.manager = manager;
	}

	/**Lets clients of the PrereqManager check a whole bitmask of prereqs at once instead of
	  looping over all of the individual prereq constants.*/
	public boolean arePrereqsMet(int prereqs) {
		// A mask of 0 is met even when there is no delegate.
		if(0 == prereqs) return true;
		// Only the known flags are checked; mask bits outside PREREQ_VALUES are ignored.
		for (int p : Prereq.PREREQ_VALUES) {
			if (Prereq.isSet(prereqs, p)) {
				if ( !isPrereqMet(p) ) {
					return false;
				}
			}
		}
		return true;
	}

	public void addWatcher(ControllerWatcher watcher) {
		if(manager != null) {
			manager.addWatcher(watcher);
		}
	}
}
