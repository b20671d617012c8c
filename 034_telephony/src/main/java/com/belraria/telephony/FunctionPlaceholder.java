/*
 * Logs one line and reports success for any command, ignoring the command name and arguments.
 */
package com.belraria.telephony;

public class FunctionPlaceholder extends AbstractFunction {

	@Override
	public int execute(String command, String[] args) {
		QNDLogger log = TelephonyServer.getLog();
		log.logMessage("I am a FunctionPlaceholder");
		
			return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
	
}
