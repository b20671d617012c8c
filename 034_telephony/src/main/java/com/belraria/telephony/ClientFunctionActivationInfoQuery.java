/*
 * Answers an activation info query over the bus. After confirming the telephony layer is
 * initialized, it reads the mdn, msid, home sid and home nid from the CDMA programming layer. It
 * then replies with a standard response whose text field carries those four values as a JSON
 * string. The not-initialized reply and a JSON build failure return the error code; any other
 * outcome, even a carrier failure, is sent as a reply and returns OK so the server state stays
 * put.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionActivationInfoQuery extends AbstractClientFunction
{	
	public final static String cmdName = "activationInfoQuery";

	public final static String RSP_MDN =   	"mdn";
	public final static String RSP_MSID =   	"msid";
	public final static String RSP_HOMESID = 	"homesid";
	public final static String RSP_HOMENID = 	"homenid";

	public ClientFunctionActivationInfoQuery()
	{
		super();
	}
	
	public ClientFunctionActivationInfoQuery(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
	    QNDLogger log = TelephonyServer.getLog();
		boolean 	success = false;
	    int         ecode = 0;      // Keeps track of what went wrong if !success
	    String      etext = "";     // Opposite of ecode
		
		//Check first that tapi is initialized
		JSONObject haveTapi = root.getJSONResponseForTelephonyInitialized();
		// A non-null object is a ready-made error reply, forwarded unchanged.
		if(haveTapi != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, haveTapi.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		//Ok. Query the activation info
		LowLevelTILCDMAProgramming.ActivationInfo rc = LowLevelTILCDMAProgramming.getActivationInfo();
		// Only SUCCESS counts; any other status becomes code 102.
		switch(rc.status)
		{
			case SUCCESS:
				success = true;
			break;
			
			default:
			break;
		}
		
		if( ! success )
		{
            ecode = 102;
            etext = "Carrier network returned failure";
		}
	    else
	    {
	        try
	        {
	            JSONObject jsonParams = new JSONObject();
	            jsonParams.put( RSP_MDN, rc.mdn );
	            jsonParams.put( RSP_MSID, rc.msid );
  	            jsonParams.put( RSP_HOMESID, rc.homesid );
  	            jsonParams.put( RSP_HOMENID, rc.homenid );
  	            // The field values travel as text: etext holds a JSON object with the four keys,
  	            // and it becomes the response's text field.
  	            etext = jsonParams.toString();
	        }
	        catch (JSONException jex)
	        {
	                log.logMessage( "ClientFunctionActivationInfoQuery::execute(): exception " + jex.toString() );
	                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
	        }
	    }
		
		//Introspect on success
		JSONObject Response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		
		//Send response
		root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
		
		//Don't change state
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
