package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

import com.belraria.telephony.LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus;
import com.belraria.telephony.LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn;

/**
 * Handles both "dial" and "redial". A dial request with a payload stores its number so a later
 * redial can reuse it; redial reads only that stored number.
 */
public class ClientFunctionDial    extends  AbstractClientFunction
{
	/**
	 * name of this command, call attempt (2-party call).
	 */
	public static final String cmdName          = "dial";
	
	/**
	 * name of this command, redial the last dialed phone number.
	 */
	public static final String cmdName_redial    = "redial";

	/**
	 * the number to use for the redial command. 
	 */
	public String redialNumber = "";
	
	public ClientFunctionDial()
	{
		super();
		System.out.println("Created new CFDial");
	}
	
	public ClientFunctionDial(TelephonyServer root)
	{
		super(root);
		System.out.println("Created new CFDial");
	}
	
	/**
	 * Returns 11 when the request is rejected or malformed and 10 once a dial has been attempted.
	 * Every path that reaches a response sends exactly one.
	 */
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject json = null;
		String phoneNumber = null;
		/**
		 * if the phone number is an emergency number, contains the value 'true', otherwise 'false'.
		 */
		boolean isEmergencyNumber;
		/**
		 * caller id restriction; null when not set.
		 */
		Boolean blockIdOpt = root.getCallerIdTransmissionRestricted(null);
		JSONObject Response = null;
		
		String[] fnargs = lbusMsg.getArgs();
		// With no bus arguments the request is a normal dial and the number comes from the JSON
		// payload. A missing "number" key throws and ends the call with 11.
		if (fnargs == null || fnargs.length < 1)
		{
			try
			{
				json = lbusMsg.getSvcMsg().getJSONPayload();
				if (json == null)
				{
					log.logMessage("ClientFunctionDial::execute(): NULL payload!");
					return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
				}
				phoneNumber = json.getString("number");
				// The payload's blockId, when present, overrides the stored caller id restriction.
				// optBoolean yields false for a value that is not a boolean.
				if (json.has("blockId")) blockIdOpt = json.optBoolean("blockId");
			}
			catch (JSONException jex)
			{
				if (json == null) log.logMessage("ClientFunctionDial::execute(): invalid payload!");
				else              log.logMessage("ClientFunctionPower::execute(): exception " + jex.toString() + 
						", json string = " + json.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			/* Save the phone number for a redial. */
			this.redialNumber = phoneNumber;
		}
		else if (fnargs[0].equals(cmdName_redial))
		{
			// Before any successful dial, redialNumber is the empty string, so a redial fails the
			// parameter check below with error 100.
			phoneNumber = this.redialNumber;
		}

		// null == 0 == no subscription
		// T       1 == disable identity
		// F       2 == enable identity
		int clirMode;
		// Maps the tri-state Boolean onto the CLIR mode passed to the low-level dial. For example,
		// blockId true gives 1 and blockId false gives 2.
		if (blockIdOpt == null)            clirMode = 0;
		else if (blockIdOpt.booleanValue() ) clirMode = 1;
		else                                 clirMode = 2;
		
		/* Check if we can dial the current number as requested. */

		// check whether the phone number is in the emergency number list;
		// if the phone number is not in the list then it is treated
		// as a normal number
		String emNumbers[] = root.getEmergencyNumbers();
		// The list is assumed to be non-null. An empty list means no number is ever treated as an
		// emergency number.
		if(emNumbers.length == 0)
		{
			isEmergencyNumber = false;
			log.logMessage("ClientFunctionDial::execute(): The emergency number list is empty!");
		}
		else
		{
			int i;
			for (i=0; i<emNumbers.length; i++)
			{
				if(emNumbers[i].equals(phoneNumber))
					break;
			}
			// The loop ran to the end without a match, so the number is ordinary. A null
			// phoneNumber never matches because equals(null) is false.
			if(i == emNumbers.length)
			{
				isEmergencyNumber = false;
				log.logMessage("ClientFunctionDial::execute(): the given number " + phoneNumber + " is not in the emergency number list");
			}
			else
			{
				isEmergencyNumber = true;
				log.logMessage("ClientFunctionDial::execute(): the given number " + phoneNumber + " is an EMERGENCY NUMBER!");
			}
		}

		/* validate the parameters and the telephony state */
		if ((phoneNumber == null)||(phoneNumber.length() == 0))
		{
			Response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
		}
		else if ((root.getInitState() == TelephonyServer.InitState.LSOFFLINE)||(root.getInitState() == TelephonyServer.InitState.TIL_OFF))
		{		
			Response = LbusResponder.getNewStandardResponse(false, -1, "Telephony layer not ready");
		}
		else if (root.getInitState() == TelephonyServer.InitState.TIL_ON__RADIO_OFF)
		{
			Response = LbusResponder.getNewStandardResponse(false, 1, "Phone modem is off");
		}
		else if (root.isPlatformGSM() && (root.getInitState() == TelephonyServer.InitState.TIL_ON__RADIO_ON__NOTREGISTERED) && (!isEmergencyNumber))
		{
			Response = LbusResponder.getNewStandardResponse(false, 3, "No network available");
		}

		if (Response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		else
		{
			int dialCmdResultCode = 0;

			// Emergency numbers skip the security lock and free-line checks below.
			if (isEmergencyNumber)	
			{
				/* dial emergency number and get result */
				log.logMessage("ClientFunctionDial::execute(): attempt to dial EMERGENCY NUMBER!");
				dialCmdResultCode = LowLevelTILCallHandling.dial(phoneNumber, clirMode);
			
				if( dialCmdResultCode == -1) 
				{
					Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
				}
				else
				{
					Response = LbusResponder.getStandardResponse(true, 0, null);
				}
				
			} /* emergency number */
			/* GSM security lock in effect */ 
			else if ((root.isPlatformGSM()) && (root.getGSMSecurityState() != TelephonyServer.SecurityStateGSM.NONE))
			{
				Response = LbusResponder.getNewStandardResponse(false, 2, "Telephony security lock is in effect");
			}
			else if (root.isAdditionalCallAllowed() == false)
			{
				/* no free call slot */
				Response = LbusResponder.getNewStandardResponse(false, 6, "No free lines are available");
			}

			// An emergency dial also sets Response, success included, so it returns 11 here and
			// never reaches the ordinary dial.
			if (Response != null)
			{
				root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}

			/* Place an ordinary call */
			dialCmdResultCode = LowLevelTILCallHandling.dial(phoneNumber, clirMode);

			// The SIM PIN state is queried after dialing, so a PIN, PUK or blocked SIM error
			// replaces the dial's own -1 result.
			if( root.isPlatformGSM() ) // check the SIM pin1 state after dialing
			{
				LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin1StatusQuery();
				if( status.status == LLTSimSecPinStatus.pinrequired)
				{
					log.logMessage("ClientFunctionDial::execute(): pin1 on");
					Response = LbusResponder.getNewStandardResponse(false, 7, "PIN security lock is in effect");
				}
				else if( status.status == LLTSimSecPinStatus.pukrequired)
				{
					log.logMessage("ClientFunctionDial::execute(): puk1 on");
					Response = LbusResponder.getNewStandardResponse(false, 8, "PUK security lock is in effect");
				}
				else if( status.status == LLTSimSecPinStatus.pinpermblocked)
				{
					log.logMessage("ClientFunctionDial::execute(): simcard locked");
					Response = LbusResponder.getNewStandardResponse(false, 9, "SIM permanently blocked");
				}
			}
			
			
			// Because of the && guard, a -1 result only maps to a general error when no SIM lock
			// error was already set. Codes -2 and -5 always overwrite the response.
			if( (dialCmdResultCode == -1) && (Response == null))
			{
				Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
			}
			else if (dialCmdResultCode == -2)
			{
				Response = LbusResponder.getNewStandardResponse(false, 4, "Fixed-dialing is active, and the specified number is not allowed");
			}
			else if (dialCmdResultCode == -5)
			{
				Response = LbusResponder.getNewStandardResponse(false, 10, "OTASP calls blocked until reboot");
			}
			else if (Response == null)
			{
				/* Everything OK! */
				Response = LbusResponder.getStandardResponse(true, 0, null);
			}
			
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
			// Returns 10 even when the response reports a failure from the dial or the SIM.
			return TelephonyServer.HANDLE_METHOD_RETURN_OK;
		} /* place normal call */
	}
} /* class ClientFunctionDial */
