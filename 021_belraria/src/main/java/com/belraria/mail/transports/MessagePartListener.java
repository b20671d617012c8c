/*
 * Callback pair reporting either a loaded email or the error that stopped loading.
 */
package com.belraria.mail.transports;

import com.belraria.mail.Email;

public interface MessagePartListener {
	void onMailLoaded(Email email);
	void onError(Throwable t);
}
