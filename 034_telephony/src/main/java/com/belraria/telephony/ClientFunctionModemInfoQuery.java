/*
 * Serves a family of modem and SIM information queries through one handler, in which the bus
 * command name minus its trailing suffix selects the low-level info type to fetch. The radio-on
 * check runs first, then the TIL lookup, and then the result code is mapped to a standard response
 * carrying {"value": ...}. A successful emergency call list query also stores the list on the
 * server.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionModemInfoQuery extends AbstractClientFunction
{
	public static final String cmdNameImei = "imeiQuery";
	public static final String cmdNameImsi = "imsiQuery";
	public static final String cmdNameIccid = "iccidQuery";
	public static final String cmdNameEmergencycalllist = "emergencycalllistQuery";
	public static final String cmdNameEsn = "esnQuery";
	public static final String cmdNameMdn = "mdnQuery";
	public static final String cmdNameMin = "minQuery";
	public static final String cmdNameModemfirmwareversion = "modemfirmwareversionQuery";
	public static final String cmdNamePrlversion = "prlversionQuery";
	public static final String cmdNameEriversion = "eriversionQuery";
	public static final String cmdNameMeid = "meidQuery";
	public static final String cmdNameSid = "sidQuery";
	public static final String cmdNameNid = "nidQuery";
	public static final String cmdNameSmsmaxsegmentsize = "smsmaxsegmentsizeQuery";
	public static final String cmdNameSmsmaxsegments = "smsmaxsegmentsQuery" ;
	
	public static final String RSP_VALUE = "value";
	
	/* used to strip off one of the endings of this group of functions.  */
	public static int END_OFFSET = 5;
	
	public ClientFunctionModemInfoQuery()
	{
		/* default constructor */
	}
	
	public ClientFunctionModemInfoQuery(TelephonyServer root)
	{
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String...optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		LowLevelTILModemInfo.ModemInfoPayload rc;
		boolean success = false;
		String value = "";
		int ecode = 0;
		String etext = "";
		String cmd = "";
		
		// A non-null result is a ready-made reply; it is sent as is and the lookup is skipped.
		JSONObject response = root.getJSONResponseForRadioOn();
		if (response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
	
		try
		{
			/* strip the trailing "Query" from the command to get the info type */
			
			cmd = lbusMsg.getCommand();
			// END_OFFSET is the length of "Query". For "imeiQuery" (9 chars), substring(0, 4)
			// gives "imei", which valueOf must match exactly, case included, to an InfoType
			// constant name, otherwise it throws IllegalArgumentException.
			rc = LowLevelTILModemInfo.getModemInfo(LowLevelTILModemInfo.InfoType.valueOf(cmd.substring(0, cmd.length() - ClientFunctionModemInfoQuery.END_OFFSET)));
		}
		catch (IllegalArgumentException e)
		{
			/* the command portion of the uri does not match a valid enum */
			TelephonyServer.getLog().logMessage(Level.SEVERE, "ClientFunctionModemInfoQuery: bad parameter: " + e);
			response = LbusResponder.getNewStandardResponse(false, 100, 
					"One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Only SUCCESS carries a value; BADSIMFILE maps to code 106 and every other return code to
		// 102, with success left false.
		switch (rc.rc)
		{
			case SUCCESS:
				success = true;
				value = rc.payload;
				break;
				
			case BADSIMFILE:
				ecode = 106;
				etext = "Sim has bad file";
				break;
					
			default:
				ecode = 102;
				etext = "Carrier network returned failure";
				break;
		}
	
	
		if (success)
		{
			try
			{
				JSONObject jsonParams = new JSONObject();
				jsonParams.put(RSP_VALUE, value);
				etext = jsonParams.toString();
			}
			catch (JSONException jex)
			{	
				log.logMessage("ClientFunctionModemInfoQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			// The emergency list is stored on the server only when this command succeeded with a
			// non-empty value, so a blank answer leaves the stored list untouched.
			if (cmd.equals(ClientFunctionModemInfoQuery.cmdNameEmergencycalllist) && value != null && !value.equals(""))
			{
				root.setEmergencyNumbersList(value);
			}
		}
	
		
		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

	
}
