/*
 * Handles an activation info set request. It reads mdn, msid, home sid and home nid from the JSON
 * payload, checks them, and confirms the telephony layer is initialized. It then writes them
 * through the CDMA programming layer and maps the return code to a standard reply. Payload
 * problems and a bad mdn or msid return the error code without sending a reply, while a
 * layer-not-ready reply is sent before returning the error code. Once the low-level call is made,
 * the method returns OK whatever its result.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionActivationInfoSet extends AbstractClientFunction
{	
	public final static String cmdName = "activationInfoSet";

	public final static String ARG_NAME_MDN =   "mdn";
	public final static String ARG_NAME_MSID =  "msid";
	public final static String ARG_NAME_SID =   "homesid";
	public final static String ARG_NAME_NID =   "homenid";
	
	public ClientFunctionActivationInfoSet()
	{
		super();
	}
	
	public ClientFunctionActivationInfoSet(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
	    QNDLogger log = TelephonyServer.getLog();
	    JSONObject jsonin = null;
        String mdn = null;
        String msid = null;
        String sid = null;
        String nid = null;
		
        try
        {
                jsonin = lbusMsg.getSvcMsg().getJSONPayload();
                if( jsonin == null )
                {
                        log.logMessage("ClientFunctionActivationInfoSet::execute(): NULL payload!");
                        return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
                }
                // optString yields an empty string, not null, for a missing key, so an absent mdn
                // or msid reaches the length check as "" and fails it.
                mdn = jsonin.optString( ARG_NAME_MDN );
                msid = jsonin.optString( ARG_NAME_MSID );
                sid = jsonin.optString( ARG_NAME_SID );
                nid = jsonin.optString( ARG_NAME_NID );
        }
        catch (JSONException jex)
        {
                if( jsonin == null )
                {
                        log.logMessage("ClientFunctionActivationInfoSet::execute(): NULL payload!");
                }
                else
                {
                        log.logMessage("ClientFunctionActivationInfoSet::execute(): exception " + jex.toString() +
                                                        ", json string = " + jsonin.toString() );
                }
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        // Both mdn and msid must be exactly 10 characters; for example, a 9-digit mdn returns the
        // error code here with no reply sent.
        if( (mdn == null) || (msid == null) || (mdn.length() != 10) || (msid.length() != 10) )
        {
                // On any invalid parameter....
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        // Empty sid and nid are turned into null before the low-level call, so an omitted field
        // reaches setActivationInfo as null.
        if( (sid != null) && sid.equals("") )
        {
                sid = null;
        }
        if( (nid != null) && nid.equals("") )
        {
                nid = null;
        }
		JSONObject Response = null;
		
		//Check first that tapi is initialized
		Response = root.getJSONResponseForTelephonyInitialized();
		if(Response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		//Ok
		LowLevelReturnCode rc = LowLevelTILCDMAProgramming.setActivationInfo(mdn, msid, sid, nid);
		
		//Introspect on success
		switch(rc)
		{
			
			// AUTH_FAILURE maps to 104 and any other non-success code to 101; each of these still
			// returns OK.
			case SUCCESS:
				Response = LbusResponder.getStandardResponse(true, 0, "");
			break;
			
			case AUTH_FAILURE:
				Response = LbusResponder.getNewStandardResponse(false, 104, "Authorization invalid");
			break;
			
			default:
				Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
			break;		
		}
		
		//Send response
		root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
		
		//Don't change state
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
