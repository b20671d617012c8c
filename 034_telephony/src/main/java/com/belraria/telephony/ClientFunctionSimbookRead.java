/*
 * Reads either one entry or an inclusive range of entries from the SIM phonebook of the requested
 * type. After parsing the type and indices and passing the readiness check, it picks range mode or
 * single mode from the two indices. It calls readEntry for each index and reports a null entry as
 * "Simbook not ready" with code 105. Found entries are sent as JSON text in the standard response.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * read the simbook
 *
 */
public class ClientFunctionSimbookRead extends AbstractClientFunction
{
	/**
	 * function name
	 */
	public static final String cmdName = "simbookRead";

	/** arguments **/
	public static final String ARG_IN_TYPE = "type";
	public static final String ARG_IN_INDEX = "index";
	public static final String ARG_IN_INDEXEND = "indexEnd";



	/** response params **/
	public static final String RSP_NAME = "name";
	public static final String RSP_NUMBER = "number";
	public static final String RSP_INDEX = "index";
	public static final String RSP_ENTRIES = "entries";


	/** constructors */
	public ClientFunctionSimbookRead(){}
	public ClientFunctionSimbookRead(TelephonyServer root){super(root);}

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		int resultCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		QNDLogger log = TelephonyServer.getLog();
		int ecode = 0;
		String etext = "";
		boolean success = false;
		JSONObject jsonin = null;
		int index = 0;
		int indexEnd = 0;
		Simbook.Type type = null;

	    try
		{
		    jsonin = lbusMsg.getSvcMsg().getJSONPayload();
		    if(jsonin == null)
		    {
		    	log.logMessage("ClientFunctionSimbookRead::execute(): NULL payload!");
		    	return resultCode;
		    }
		    // optInt gives 0 when the key is absent, so both indices default to 0, and the
		    // single-entry branch then reads entry 0.
		    index = jsonin.optInt(ARG_IN_INDEX);
		    indexEnd = jsonin.optInt(ARG_IN_INDEXEND, 0);
		    // An unknown or missing type makes valueOf throw IllegalArgumentException, which is
		    // answered with code 100.
		    type = Simbook.Type.valueOf(jsonin.optString(ARG_IN_TYPE));
		}
	    catch (JSONException jex)
	    {
	    	if(jsonin == null)
	    		log.logMessage("ClientFunctionSimbookRead::execute(): NULL payload!");
	    	else
	    		log.logMessage("ClientFunctionSimbookRead::execute(): exception " + jex.toString() +
	    				", json string = " + jsonin.toString());
	    	return resultCode;
		}
	    catch (java.lang.IllegalArgumentException e)
	    {
		    // So this means the type argument was not one of the pre-defined types
            JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		    log.logMessage(Level.SEVERE, "ClientFunctionSimbookRead::execute(): bad simbook type!");
		    return resultCode;
        }
        
        // this simbook being ready means we can read from it.
        JSONObject response = root.getJSONResponseForSimbookReady(type);
        // A non-null readiness response is sent as the reply, and nothing is read.
        if (response != null)
        {
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return resultCode;
        }
	    
	    
        // Range mode needs indexEnd greater than both index and 0. For example, index 3 and
        // indexEnd 5 read entries 3, 4 and 5. An indexEnd of 0, or one no greater than index,
        // reads only the entry at index.
        if (indexEnd > index && indexEnd > 0)
        {
            try
            {
                success = true;
                JSONObject jsonParams = new JSONObject();
                
                JSONArray entries = new JSONArray();
                // The upper bound is inclusive, and the simbook is looked up again on each pass.
                for (int i = index; i <= indexEnd; i++)
                {
                    Simbook.Entry e = root.getSimbook(type).readEntry(i);
                    if (e != null)
                    {
                        JSONObject jsonEntry = new JSONObject();
                        jsonEntry.put(RSP_INDEX, i);
                        jsonEntry.put(RSP_NAME, e.name);
                        jsonEntry.put(RSP_NUMBER, e.number);
                        entries.put(jsonEntry);
                    }
                    else
                    {
                    	// The first null entry ends the loop. Entries already gathered are
                    	// dropped, because etext is then replaced by the not-ready text.
                    	success = false;
                    	break;
                    }
                }
                // Each element of the array holds index, name and number. The whole object is sent
                // as text only when every read in the range succeeded.
                jsonParams.put(RSP_ENTRIES, entries);

                if(success)
                	etext = jsonParams.toString();
                else
                {
                	ecode = 105;
                	etext = "Simbook not ready";
                }
            }
            catch (JSONException jex)
            {
                // A JSON failure returns the error code without sending any reply.
                log.logMessage("ClientFunctionForwardQuery::execute(): exception " + jex.toString());
                return resultCode;
            }
			
		}
		else
		{
			// Single mode returns name and number only, without an index field.
			Simbook.Entry e = root.getSimbook(type).readEntry(index);
			if (e == null)
			{
				ecode = 105;
				etext = "Simbook not ready";
			}
			else
			{
				success = true;
				try
				{
					JSONObject jsonParams = new JSONObject();
					jsonParams.put(RSP_NAME, e.name);
					jsonParams.put(RSP_NUMBER, e.number);
					etext = jsonParams.toString();
				}
				catch (JSONException jex)
				{
					log.logMessage("ClientFunctionForwardQuery::execute(): exception " + jex.toString());
					return resultCode;
				}
			}

		}

        // One response covers every branch. success is false only when a read came back null.
        response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
	    return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
