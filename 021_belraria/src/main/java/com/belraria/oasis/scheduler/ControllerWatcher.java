/*
 * Callback told when one prereq bit changes, with its new value.
 */
package com.belraria.oasis.scheduler;

public interface ControllerWatcher {
	void changed(int prereq, boolean value);
}
