package com.belraria.mail;

/** A sync that runs on its own thread and can be prodded or stopped from another. */
public interface SyncProcess {
	/** Asks the sync running on processThread to look at its work again. */
	boolean attention(Thread processThread);

	/** Asks the sync to stop. */
	boolean terminate();
}
