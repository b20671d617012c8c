/*
 * Answers romQuery with the ROM version from the build properties, placed under the value key of a
 * JSON object whose text goes into the standard success response. No readiness check runs, so it
 * replies even before telephony is initialized.
 */
package com.belraria.telephony;

import com.belraria.oasis.util.BuildProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionRomQuery extends AbstractClientFunction 
{

	public static final String  cmdName = "romQuery";
	public static final String RSP_VERSION = "value";

	public ClientFunctionRomQuery()
	{
	}
	
	public ClientFunctionRomQuery(TelephonyServer root)
	{
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) 
	{
		QNDLogger log = TelephonyServer.getLog();
		String etext = "";
		
		try
		{
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(RSP_VERSION, BuildProperties.getROMVersion());
			etext = jsonParams.toString();
		}
		catch (JSONException jex)
		{
			// If building the JSON fails, the handler logs and returns an error without replying.
			log.logMessage("ClientFunctionRomQuery::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		JSONObject response = LbusResponder.getNewStandardResponse(true, 0, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
