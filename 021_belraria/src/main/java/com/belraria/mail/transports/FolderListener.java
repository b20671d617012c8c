/*
 * Callback interface through which a folder operation reports an integer status.
 */
package com.belraria.mail.transports;

public interface FolderListener {
	void onFolderStatus(int status);

}
