/*
 * Reports the current audio profile as a superclass and subclass pair. Once the radio is confirmed
 * on, it reads the profile from the audio layer and replies with a standard response whose text
 * field is a JSON string of the two numbers. A radio-off reply and a JSON build failure return the
 * error code; otherwise the reply, success or code 102, returns OK.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionAudioProfileQuery extends AbstractClientFunction
{	
	public final static String cmdName = "audioProfileQuery";

	public final static String RSP_SUPERCLASS =   		"superclass";
	public final static String RSP_SUBCLASS =    			"subclass";

	public ClientFunctionAudioProfileQuery()
	{
		super();
	}
	
	public ClientFunctionAudioProfileQuery(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
	    QNDLogger log = TelephonyServer.getLog();
		boolean 	success = false;
	    int         superclass = 0;
	    int         subclass = 0;
	    int         ecode = 0;      // Keeps track of what went wrong if !success
	    String      etext = "";     // Opposite of ecode
		
		//Check to see if the radio is on.
		JSONObject haveRadio = root.getJSONResponseForRadioOn();
		// A non-null object is the ready-made radio-off reply, sent as is.
		if(haveRadio != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, haveRadio.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		//Ok...
		LowLevelTILAudio.AudioProfilePayload rc = LowLevelTILAudio.getAudioProfile();
        // Superclass and subclass are copied only on SUCCESS; other statuses leave them 0 and
        // report code 102.
        switch(rc.status)
        {
                case SUCCESS:
                        success = true;
                        superclass = rc.superclass;
                        subclass = rc.subclass;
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
                jsonParams.put( RSP_SUPERCLASS, superclass );
                jsonParams.put( RSP_SUBCLASS, subclass );
                // For example, superclass 3 and subclass 1 become a JSON text with those two keys,
                // carried as the reply's text field.
                etext = jsonParams.toString();
            }
            catch (JSONException jex)
            {
                    log.logMessage( "ClientFunctionTtySet::execute(): exception " + jex.toString() );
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
