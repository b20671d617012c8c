package com.belraria.mail.transports;

import com.belraria.mail.GalResponse;

import java.util.List;

/**
 * This listener notifies the caller of the GAL query status and 
 * returns a list of hits/responses
 *
 */
public interface DirectoryListener {
	/**
	 * Callback for MailTransport.directoryLookup, which starts the query asynchronously.
	 */
	void onDirectoryMatch(List<GalResponse> hits, int total);
	void onDirectoryFailure(Throwable t);
}
