/*
 * Deletes one entry from the SIM phonebook of the requested type. The type and index are read from
 * the bus message's JSON payload, and the handler checks that the book is ready before calling
 * deleteEntry. The low-level return code is then turned into a standard response and sent back on
 * the bus. It returns the error code when the payload is missing or unparsable, when the type is
 * unknown, or when the readiness check sends its own response; otherwise it returns OK.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delete from the simbook
 *
 */
public class ClientFunctionSimbookDelete extends AbstractClientFunction
{
	/**
	 * function name
	 */
	public static final String cmdName = "simbookDelete";

	/** arguments **/
	public static final String ARG_IN_TYPE = "type";
	public static final String ARG_IN_INDEX = "index";



	/** constructors */
	public ClientFunctionSimbookDelete(){}
	public ClientFunctionSimbookDelete(TelephonyServer root){super(root);}

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		// Each early exit returns this error value, including exits that have already sent a
		// response to the caller.
		int resultCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		int index = 0;
		Simbook.Type type = null;

	    try
		{
		    jsonin = lbusMsg.getSvcMsg().getJSONPayload();
		    if(jsonin == null)
		    {
		    	log.logMessage("ClientFunctionSimbookDelete::execute(): NULL payload!");
		    	return resultCode;
		    }
		    // When the index is absent, optInt gives 0, so a request without an index targets
		    // entry 0.
		    index = jsonin.optInt(ARG_IN_INDEX);
		    // A type string that matches no Simbook.Type constant makes valueOf throw
		    // IllegalArgumentException, which the second catch answers with code 100.
		    type = Simbook.Type.valueOf(jsonin.optString(ARG_IN_TYPE));
		}
	    catch (JSONException jex)
	    {
	    	if(jsonin == null)
	    		log.logMessage("ClientFunctionSimbookDelete::execute(): NULL payload!");
	    	else
	    		log.logMessage("ClientFunctionSimbookDelete::execute(): exception " + jex.toString() +
	    				", json string = " + jsonin.toString());
	    	return resultCode;
		}
	    catch (java.lang.IllegalArgumentException e)
	    {
		    // So this means the type argument was not one of the pre-defined types
            JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		    log.logMessage(Level.SEVERE, "ClientFunctionSimbookDelete::execute(): bad simbook type!");
		    return resultCode;
        }
        
        // this simbook being ready means we can read from it.
        JSONObject response = root.getJSONResponseForSimbookReady(type);
        if (response != null)
        {
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return resultCode;
        }
       
        LowLevelReturnCode rc = root.getSimbook(type).deleteEntry(index);
        // SUCCESS becomes a success response with code 0, AUTH_FAILURE becomes 104 and
        // NOT_READY_FAILURE becomes 105. Any other code falls to 101.
        switch(rc)
        {
            case SUCCESS:
            	response = LbusResponder.getStandardResponse(true, 0, "");
            	break;
            case AUTH_FAILURE:
            	response = LbusResponder.getNewStandardResponse(false, 104, "Authorization invalid");
            	break;
            case NOT_READY_FAILURE:
            	response = LbusResponder.getNewStandardResponse(false, 105, "Simbook not ready");
            	break;
            default:
			    response = LbusResponder.getNewStandardResponse(false, 101, "General error");
			    break;
        }

		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
	    // OK is returned whatever the deletion outcome was, because a response has been sent for
	    // it.
	    return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
