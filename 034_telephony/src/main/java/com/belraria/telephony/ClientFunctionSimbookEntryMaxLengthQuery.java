/*
 * Reports the longest name and the longest number that an entry in the requested SIM phonebook may
 * hold. It parses the type from the payload, runs the same readiness check as the other simbook
 * handlers, and asks the simbook for both limits. The two limits travel as a JSON string in the
 * text field of a standard response. Payload problems return the error code; an unknown type also
 * sends code 100 first.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * query the maximum name and number lengths of simbook entries
 *
 */
public class ClientFunctionSimbookEntryMaxLengthQuery extends AbstractClientFunction
{
	/**
	 * function name
	 */
	public static final String cmdName = "simbookEntryMaxLengthQuery";

	/** arguments **/
	public static final String ARG_IN_TYPE = "type";



	/** response params **/
	public static final String RSP_NAME = "name";
	public static final String RSP_NUMBER = "number";


	/** constructors */
	public ClientFunctionSimbookEntryMaxLengthQuery(){}
	public ClientFunctionSimbookEntryMaxLengthQuery(TelephonyServer root){super(root);}

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		int resultCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		QNDLogger log = TelephonyServer.getLog();
		// Prefix used for every log message in this method except the one in the inner JSON catch.
		String logtag = "ClientFunctionSimbookEntryMaxLengthQuery::execute";

		int ecode = 0;
		String etext = "";
		boolean success = false;
		JSONObject jsonin = null;
		Simbook.Type type = null;

	    try
		{
		    jsonin = lbusMsg.getSvcMsg().getJSONPayload();
		    if(jsonin == null)
		    {
		    	log.logMessage(logtag + "(): NULL payload!");
		    	return resultCode;
		    }
		    // A missing or unknown type makes valueOf throw IllegalArgumentException, which leads
		    // to the code-100 response below.
		    type = Simbook.Type.valueOf(jsonin.optString(ARG_IN_TYPE));
		}
	    catch (JSONException jex)
	    {
	    	if(jsonin == null)
	    		log.logMessage(logtag + "(): NULL payload!");
	    	else
	    		log.logMessage(logtag + "(): exception " + jex.toString() +
	    				", json string = " + jsonin.toString());
	    	return resultCode;
		}
	    catch (java.lang.IllegalArgumentException e)
	    {
		    // So this means the type argument was not one of the pre-defined types
            JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		    log.logMessage(Level.SEVERE, logtag + "(): bad simbook type!");
		    return resultCode;
        }
        
        // this simbook being ready means we can read from it.
        JSONObject response = root.getJSONResponseForSimbookReady(type);
        // A non-null readiness response is forwarded as the reply, and the lengths are not
        // queried.
        if (response != null)
        {
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return resultCode;
        }

		// a negative length means the simbook is not ready
		int maxLengthName = root.getSimbook(type).getMaxLengthForName();

        // The name length alone decides readiness. The number length is only fetched once the name
        // length is zero or more.
        if (maxLengthName < 0)
        {
            ecode = 105;
            etext = "Simbook not ready";
        }
        else
        {
            success = true;
            try
            {
                // For example, a name limit of 14 and a number limit of 20 become a JSON string
                // holding name 14 and number 20, placed in etext. ecode stays 0 in that case.
                JSONObject jsonParams = new JSONObject();
                jsonParams.put(RSP_NAME, maxLengthName);
                jsonParams.put(RSP_NUMBER, root.getSimbook(type).getMaxLengthForNumber());
                etext = jsonParams.toString();
            }
            catch (JSONException jex)
            {
                // If building the JSON fails, the method returns the error code without sending
                // any reply.
                log.logMessage("ClientFunctionForwardQuery::execute(): exception " + jex.toString());
                return resultCode;
            }
        }
        // One response is built for both branches: either a failure with code 105, or a success
        // carrying the limits.
        response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
	    return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
