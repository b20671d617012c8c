/*
 * Handles a radio power notification: an "enabled" first argument takes the radio-off path and
 * anything else takes the radio-on path. Power-off disconnects calls, clears the call lists and
 * SIM books, resets stored network state and announces a network event built from it. Power-on
 * sets the init state to not-registered, republishes the phone number and, on CDMA, the radio
 * settings. Both paths then publish "power" and "macrotelready" events.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONStringer;

public class FunctionPower extends AbstractFunction {
	

	@Override
	public int execute(String command, String[] args) {
		QNDLogger log = TelephonyServer.getLog();
		log.logMessage("I am a FunctionPower");
		String powerVal;
		
		// an 'enabled' argument means the radio is now off
		if (args[0].equals("enabled")) {
			powerVal = "off";
			
			PhoneCallList calls[] = root.getPhoneLines();
			PhoneCallList pcl = root.getPendingCallList();
			if (args.length>=2)
			{
				// An optional second argument is forwarded to disconnectAll; without it an empty
				// string is passed.
				FunctionDisconnectedCall.disconnectAll(root, args[1]);
			} else {
				FunctionDisconnectedCall.disconnectAll(root, "");
			}
			pcl.clearAll();
			for (PhoneCallList l : calls) {
				// Line slots may be null and are skipped.
				if (l != null) {
					l.clearAll();
				}
			}
			root.clearSimbooks();
			root.setBootSecurityStatus(TelephonyServer.BootSecurityStateGSM.UNSET);
			// While the init state is at or below radio-off, FunctionNetworkStatus rejects network
			// notifications.
			root.setInitState(TelephonyServer.InitState.TIL_ON__RADIO_OFF);
			root.setDataRegistrationStatus(false);
			root.setNetworkDataType("none");
  		    root.setNetworkServiceStatus(NetworkServiceState.noservice);
 		    CommonJSON.resetStoredMessages(); //also reset on power on
		    root.setNextLastCallEndedSuppressed(false);
		    log.logMessage("FunctionPower: set power to 'off', initState = "+root.getInitState().toString());

		  //notify that we are not connected to a network
			root.setNetworkCauseCode("");
 		  // Built from the values just reset, so it reports no service and no data, while the
 		  // carrier name and registration status are the last ones stored.
 		  String notificationNetwork = CommonJSON.eventNetwork(root.isPlatformGSM(), root.getNetworkServiceStatus(),
 					 root.getNetworkRegistrationStatus(), root.getNetworkCarrierName(), root.getDataRegistrationStatus(),
 					 root.getNetworkDataType(), root.getCdmaCallGuard(), root.getCdmaDataGuard(), 
 					 root.getCdmaRoamRing(), root.getCdmaRoamBanner(), "");
		  if (notificationNetwork != null) {
			 root.getLbusNotifier().sendNotificationToSubscribers("network", 
						notificationNetwork );
		  }

		} else {
			
			powerVal = "on";
			CommonJSON.resetStoredMessages();
			// Moving past radio-off lets FunctionNetworkStatus accept network updates again.
			root.setInitState(TelephonyServer.InitState.TIL_ON__RADIO_ON__NOTREGISTERED);
			log.logMessage("FunctionPower: set power to 'on', initState = "+root.getInitState().toString());
			String phoneNumber = "";
			LowLevelTILModemInfo.ModemInfoPayload rc = LowLevelTILModemInfo.getPhoneNumber();
			// If the number query fails, phoneNumber stays "" and no phonenumber event is sent;
			// the CDMA settings still receive "".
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
			
			if (root.isPlatformCDMA()) {
				updateCDMARadioSettings(phoneNumber);
			}
			
			root.savePropertyPowerState(true);
		}

		String eventPowerJSON = null;
		try {
			eventPowerJSON = new JSONStringer().object().key("eventPower").value(powerVal).endObject().toString();
		} catch(JSONException jex) {
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		if (eventPowerJSON != null) {
			root.getLbusNotifier().sendNotificationToSubscribers("power", eventPowerJSON );
		}
		// The third flag follows the power direction; the service flag is false on both paths.
		String macroTelReadyJSON = CommonJSON.macroEventTelephonyReady(true, true, 
				powerVal.equals("on"), 
				false, root.getDataRegistrationStatus(),
				root.isPlatformGSM() && LowLevelTILGSMSIMSecurity.isPin1Locked());
		if (macroTelReadyJSON != null) {
			root.getLbusNotifier().sendNotificationToSubscribers("macrotelready", 
					macroTelReadyJSON );
		}
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

	public FunctionPower () {super();}
	public FunctionPower (TelephonyServer root) {super(root);}
	
	/**
	 * Sends CDMA radio settings with MCC 310 and MNC 0, or 302 and 651 when the carrier id is
	 * "bellmo"; a null carrier id keeps the defaults.
	 */
	public void updateCDMARadioSettings(String phoneNumber) {
		  String operatorName=LowLevelTILModemInfo.getCarrierId().payload;
		  //operatorName can be null, and in that case will set default values for mcc and mnc
		  String mcc="310";
		  String mnc="0";
		  //the bellmo carrier reports its own mcc & mnc
		  if (operatorName != null && operatorName.equals("bellmo")) {
			  mcc = "302";
			  mnc = "651";
		  }
		root.sendRadioSettingsChangedNotification(true,
				  mcc, mnc,
				  operatorName,
				  phoneNumber, 
				  LowLevelTILModemInfo.getLocationPrivacy().payload,
				  LowLevelTILModemInfo.getMsAssistedAllowed().payload,
				  "");
			// When NVRAM is flagged dirty, an internal dataExtFieldsQuery message is queued on the
			// server's own bus queue instead of being handled here.
			if (root.isCdmaNvramDirty()) {
				TelephonyServer.getLog().logMessage("TILStarter::run(): self-posting dataExtFieldsQuery");
				LunaBusMessage selfPostMsg = LunaBusMessage.createInternalLunaBusMessage("dataExtFieldsQuery", "");
				root.enqueueLbusMessage(selfPostMsg);
			}
	}
}
