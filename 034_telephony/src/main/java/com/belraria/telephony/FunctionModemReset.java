package com.belraria.telephony;

public class FunctionModemReset extends AbstractFunction {

	public FunctionModemReset() {}
	public static final String cmdName = "tel.modemresetnotification";

	public FunctionModemReset (TelephonyServer server) {
		super(server);
	}
	
	/**
	 * This function handles a modem reset that was unsolicited. 
	 * <p>
	 * It sets cdmaNvramDirty and sends a charger error notification.
	 */
	public int execute(String command, String[] args) {
        // An unsolicited modem reset marks the CDMA NVRAM as dirty and sends a charger error; any
        // arguments are ignored.
        QNDLogger log = TelephonyServer.getLog();
        log.logMessage("CHG_LOGIC I am a FunctionModemReset");
        root.setCdmaNvramDirty(true);
		root.sendChargerError();
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
