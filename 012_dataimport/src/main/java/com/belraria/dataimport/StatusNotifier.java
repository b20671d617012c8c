/*
 * Passes the importer's progress, error and completion callbacks straight to DataImportService's
 * static send methods, which respond on the request saved by getDataTransferStatus.
 */
package com.belraria.dataimport;

import com.belraria.dataimport.importer.BaseStatusNotifier;

public class StatusNotifier implements BaseStatusNotifier {
	public void notifyCurrentStatus(int currentCount, int totalCount,
			String pimType, boolean doneTransfer) throws Exception {
		DataImportService.sendDataTransferStatus(currentCount, totalCount,
				pimType, doneTransfer);
	}

	public void notifyError(String errorCode) throws Exception {
		DataImportService.sendDataTransferError(errorCode);
	}

	public void notifyDoneStatus() throws Exception {
		DataImportService.sendDataTransferDone();
	}

}
