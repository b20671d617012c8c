/*
 * Reacts to a SIM file change by re-reading the affected numbers. "msisdn" republishes the phone
 * number to "phonenumber" subscribers, "mbdn" sends the voicemail number to "voicemailnumber"
 * subscribers, and "all" does both. Any other status, including adn, sdn and fdn, sends nothing.
 * Every path after the argument check returns OK.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;

public class FunctionSimFileChangeNotification extends AbstractFunction {
	public static final String cmdName = "tel.simfilechangenotification";
	public static final int ARG_MIN = 1;
	public static final int ARG_STATUS = 0;
		
	public static final String UPDATE_TYPE_MSISDN = "msisdn";
	public static final String UPDATE_TYPE_VOICEMAIL = "mbdn";
	public static final String UPDATE_TYPE_ADN = "adn";
	public static final String UPDATE_TYPE_SDN = "sdn";
	public static final String UPDATE_TYPE_FDN = "fdn";
	public static final String UPDATE_TYPE_ALL = "all";
	
	@Override
	public int execute(String command, String[] args) {
		QNDLogger log = TelephonyServer.getLog();
		log.logMessage(Level.FINEST, "FunctionSimFileChangeNotification::execute()");
		
		if (args == null || args.length < ARG_MIN) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionSimFileChangeNotification: unexpected number of arguments");
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// notify client of number change, if relevant
		if (args[ARG_STATUS] != null) {
			if (args[ARG_STATUS].equals(UPDATE_TYPE_MSISDN) || args[ARG_STATUS].equals(UPDATE_TYPE_ALL)) {
				String phoneNumber = "";
				LowLevelTILModemInfo.ModemInfoPayload rc = LowLevelTILModemInfo.getPhoneNumber();
				// A failed query sends nothing for that number.
				if (rc.rc == LowLevelReturnCode.SUCCESS) {
					phoneNumber = rc.payload;
					try {
						String phoneNumberResponse = CommonJSON.extended_PhoneNumberSubscription(phoneNumber);
						if (phoneNumberResponse != null) {
							root.getLbusNotifier().sendNotificationToSubscribers("phonenumber", phoneNumberResponse );
						}
					} catch (JSONException e) {
						log.logMessage("FunctionPower: phone number subscription failed");
					}
				}
			}
			// This is not an else branch, so "all" runs both blocks in turn.
			if (args[ARG_STATUS].equals(UPDATE_TYPE_VOICEMAIL) || args[ARG_STATUS].equals(UPDATE_TYPE_ALL)) {
				String voicemailNumber = "";
				LowLevelTILModemInfo.ModemInfoPayload rc = LowLevelTILModemInfo.getVoicemailNumber();
				if (rc.rc == LowLevelReturnCode.SUCCESS) {
					voicemailNumber = rc.payload;
					String voicemailResponse = 	CommonJSON.extended_VoicemailNumberSubscription(voicemailNumber);
					if (voicemailResponse != null) {
						root.getLbusNotifier().sendNotificationToSubscribers("voicemailnumber", voicemailResponse);
					}
				}
			}
		}
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
