/*
 * Adds progress reporting to part loading: a status with minimum and maximum bounds.
 */
package com.belraria.mail.transports;

public interface PartListener extends MessagePartListener {
	void onPartStatus(int status, int min, int max);
}
