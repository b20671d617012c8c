/*
 * Callback contract through which an import reports progress, errors and completion to its caller.
 */
package com.belraria.dataimport.importer;

public interface BaseStatusNotifier {
	public 	void notifyCurrentStatus(int cur, int max, String str, boolean bSync) throws Exception;
	public 	void notifyError(String error) throws Exception;
	public void notifyDoneStatus() throws Exception;
}
