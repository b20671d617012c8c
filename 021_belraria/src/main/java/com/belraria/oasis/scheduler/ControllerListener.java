/*
 * Answers whether a prereq bit holds and registers watchers for its changes.
 */
package com.belraria.oasis.scheduler;

public interface ControllerListener {
	boolean isPrereqMet(int prereq);
	void addWatcher(ControllerWatcher watcher);
}
